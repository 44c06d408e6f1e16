/*
 * Holds one partner's profile record. Only id is required and every other field is nullable, so
 * code reading it must handle null for everything but id.
 */
package com.taldatix.partner.network

/**
 * The last two fields default to null, so a caller building one can leave them out.
 */
data class PartnerProfileDto(
    val id: Int,
    val name: String?,
    val mobile: String?,
    val email: String?,
    val city: String?,
    val gender: String?,
    val permanent_address: String?,
    val current_address: String?,
    val pincode: String?,
    val lat: Double?,
    val lng: Double?,
    val online_status: Int?,
    val approval_status: String?,
    val work_start_time: String?,
    val work_end_time: String?,
    val max_bookings_per_day: Int?,
    val created_at: String?,
    val rating_avg: Double? = null,
    val profile_photo_path: String? = null
)
