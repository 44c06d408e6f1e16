/*
 * Pairs a success flag and optional message with nullable BookingAcUnitDto entries.
 */
package com.taldatix.partner.network

data class BookingAcUnitsResponse(
    val success: Boolean,
    val message: String? = null,
    val units: List<BookingAcUnitDto>?,
)
