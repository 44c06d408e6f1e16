/*
 * Carries a required latitude and longitude, plus an optional accuracy_m and source.
 */
package com.taldatix.partner.network

data class UpdatePartnerLocationRequest(
    val lat: Double,
    val lng: Double,
    val accuracy_m: Double? = null,
    val source: String? = null
)
