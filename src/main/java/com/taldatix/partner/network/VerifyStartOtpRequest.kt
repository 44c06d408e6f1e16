/*
 * Pairs a booking id with an otp string; neither field may be null.
 */
package com.taldatix.partner.network

data class VerifyStartOtpRequest(
    val booking_id: Int,
    val otp: String
)
