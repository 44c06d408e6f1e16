/*
 * Links a partner to a push token; platform defaults to android.
 */
package com.taldatix.partner.network

data class SavePartnerFcmTokenRequest(
    val partner_id: Int,
    val fcm_token: String,
    val platform: String = "android"
)
