/*
 * Success flag plus message and otp strings that default to null.
 */
package com.taldatix.partner.network

data class GenerateStartOtpResponse(
    val success: Boolean,
    val message: String? = null,
    val otp: String? = null,
)
