/*
 * Reply with a success flag, an optional message and a nullable ServiceDto list.
 */
package com.taldatix.partner.network

data class ServicesResponse(
    val success: Boolean,
    val message: String? = null,
    val services: List<ServiceDto>?
)
