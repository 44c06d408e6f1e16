/*
 * Only booking_id is required; amounts and item maps default to null when omitted.
 */
package com.taldatix.partner.network

data class CreateInvoiceRequest(
    val booking_id: Int,
    val subtotal: Double? = null,
    val tax: Double? = null,
    val discount: Double? = null,
    val total_amount: Double? = null,
    val items: List<Map<String, Any?>>? = null,
)
