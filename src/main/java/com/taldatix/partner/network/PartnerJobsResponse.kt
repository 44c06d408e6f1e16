/*
 * Pairs a success flag and an optional message with a job list that may be null.
 */
package com.taldatix.partner.network

data class PartnerJobsResponse(
    val success: Boolean,
    val message: String? = null,
    val jobs: List<PartnerJobDto>?
)
