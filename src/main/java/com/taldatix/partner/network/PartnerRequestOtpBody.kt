/*
 * Request body carrying a single non-null mobile number for requesting an OTP.
 */
package com.taldatix.partner.network

data class PartnerRequestOtpBody(
    val mobile: String
)
