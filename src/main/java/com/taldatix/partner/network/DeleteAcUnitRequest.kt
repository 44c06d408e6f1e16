/*
 * Names one unit by pairing a booking id with a unit id.
 */
package com.taldatix.partner.network

data class DeleteAcUnitRequest(
    val booking_id: Int,
    val unit_id: Int,
)
