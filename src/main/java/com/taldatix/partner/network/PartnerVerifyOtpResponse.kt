/*
 * Models the OTP verification reply; every field except success may be null.
 */
package com.taldatix.partner.network

data class PartnerVerifyOtpResponse(
    val success: Boolean,
    val message: String? = null,
    val token: String? = null,
    val partner: PartnerDto? = null,
    val is_new_partner: Boolean? = null,
    val onboarding_completed: Boolean? = null
)
