/*
 * Describes one zone with a required id and a nullable name, city and status.
 */
package com.taldatix.partner.network

data class ZoneDto(
    val id: Int,
    val name: String?,
    val city: String?,
    val status: String?
)
