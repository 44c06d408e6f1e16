/*
 * Pairs a mobile number with the OTP code being verified.
 */
package com.taldatix.partner.network

data class PartnerVerifyOtpBody(
    val mobile: String,
    val otp: String
)
