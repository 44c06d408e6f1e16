/*
 * Holds the result of a profile request: a success flag, an optional message, partner details,
 * zone and service counts and IDs, documents and an onboarding flag.
 */
package com.taldatix.partner.network

data class PartnerGetProfileResponse(
    val success: Boolean,
    val message: String? = null,
    val partner: PartnerProfileDto? = null,
    val zones_count: Int? = null,
    val services_count: Int? = null,
    val zone_ids: List<Int>? = null,
    val service_ids: List<Int>? = null,
    val documents: List<PartnerDocumentDto>? = null,
    val onboarding_completed: Boolean? = null
)
