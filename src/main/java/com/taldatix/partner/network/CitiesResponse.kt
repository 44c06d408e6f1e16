/*
 * Pairs a success flag and optional message with a nullable CityDto list.
 */
package com.taldatix.partner.network

data class CitiesResponse(
    val success: Boolean,
    val message: String? = null,
    val cities: List<CityDto>?,
)
