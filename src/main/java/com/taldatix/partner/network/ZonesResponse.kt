/*
 * Response body with a success flag, optional message and a nullable list of zones.
 */
package com.taldatix.partner.network

data class ZonesResponse(
    val success: Boolean,
    val message: String? = null,
    val zones: List<ZoneDto>?
)
