/*
 * Holds a required integer id; every other field may be null.
 */
package com.taldatix.partner.network

data class CityDto(
    val id: Int,
    val name: String?,
    val state: String?,
    val country: String?,
    val status: String?,
    val created_at: String?,
)
