package com.taldatix.partner.network

/**
 * For part, send part_id. For service charge, send service_id.
 */
data class ShareEstimateV2Item(
    val part_id: Int = 0,
    val service_id: Int = 0,
    val qty: Double,
    val unit_price: Double? = null
)
