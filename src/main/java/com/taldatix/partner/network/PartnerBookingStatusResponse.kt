/*
 * Pairs a success flag and an optional message with a booking that may be null.
 */
package com.taldatix.partner.network

data class PartnerBookingStatusResponse(
    val success: Boolean,
    val message: String? = null,
    val booking: PartnerBookingStatusDto?
)
