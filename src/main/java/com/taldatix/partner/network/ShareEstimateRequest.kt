/*
 * Carries one estimate total and an optional note for a booking.
 */
package com.taldatix.partner.network

data class ShareEstimateRequest(
    val booking_id: Int,
    val estimate_amount: Double,
    val estimate_note: String? = null
)
