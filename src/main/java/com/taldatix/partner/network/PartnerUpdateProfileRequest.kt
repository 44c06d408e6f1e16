/*
 * Holds the fields a partner profile update can send, with property names matching the JSON keys
 * Gson writes.
 */
package com.taldatix.partner.network

/**
 * Only name is required; every other field defaults to null, so a caller can build it with name
 * alone.
 */
data class PartnerUpdateProfileRequest(
    val partner_id: Int? = null,
    val name: String,
    val email: String? = null,
    val city: String? = null,
    val gender: String? = null,
    val permanent_address: String? = null,
    val current_address: String? = null,
    val pincode: String? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    val work_start_time: String? = null,
    val work_end_time: String? = null,
    val max_bookings_per_day: Int? = null
)
