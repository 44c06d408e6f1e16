/*
 * Carries a booking id and a non-null reason string together.
 */
package com.taldatix.partner.network

data class CancelJobRequest(
    val booking_id: Int,
    val reason: String,
)
