/*
 * Carries a list of zone ids, with an optional partner id.
 */
package com.taldatix.partner.network

data class UpdateZonesRequest(
    val partner_id: Int? = null,
    val zone_ids: List<Int>
)
