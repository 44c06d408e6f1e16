/*
 * Only success must be given; message, ids and total default to null.
 */
package com.taldatix.partner.network

data class CreateInvoiceResponse(
    val success: Boolean,
    val message: String? = null,
    val invoice_id: Int? = null,
    val booking_id: Int? = null,
    val total_amount: Double? = null,
)
