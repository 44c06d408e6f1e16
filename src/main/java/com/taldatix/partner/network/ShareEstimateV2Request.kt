/*
 * Carries a booking's itemized estimate as ShareEstimateV2Item lines plus an optional note.
 */
package com.taldatix.partner.network

data class ShareEstimateV2Request(
    val booking_id: Int,
    val note: String? = null,
    val items: List<ShareEstimateV2Item>
)
