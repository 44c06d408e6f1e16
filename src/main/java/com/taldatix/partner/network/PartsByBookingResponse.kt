/*
 * Wraps a parts lookup reply; parts has no default and may be null.
 */
package com.taldatix.partner.network

data class PartsByBookingResponse(
    val success: Boolean,
    val message: String? = null,
    val service_id: Int? = null,
    val parts: List<PartDto>?
)
