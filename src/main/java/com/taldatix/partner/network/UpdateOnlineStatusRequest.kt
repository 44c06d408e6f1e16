/*
 * Carries an online status given as an integer, with an optional partner id.
 */
package com.taldatix.partner.network

data class UpdateOnlineStatusRequest(
    val partner_id: Int? = null,
    val online_status: Int
)
