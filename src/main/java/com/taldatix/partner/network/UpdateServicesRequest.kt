/*
 * Carries a list of service ids, with an optional partner id.
 */
package com.taldatix.partner.network

data class UpdateServicesRequest(
    val partner_id: Int? = null,
    val service_ids: List<Int>
)
