/*
 * Booking payment and estimate state; only id is required, and the _at fields and the amount are
 * nullable strings.
 */
package com.taldatix.partner.network

data class PartnerBookingStatusDto(
    val id: Int,
    val payment_method: String?,
    val estimate_status: String?,
    val estimate_sent_at: String?,
    val estimate_amount: String?,
    val cash_collected_at: String? = null,
    val completed_at: String? = null
)
