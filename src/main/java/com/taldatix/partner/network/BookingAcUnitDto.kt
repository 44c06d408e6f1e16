/*
 * One AC unit of a booking, as listed by partnerGetAcUnits, with a required brand_id.
 */
package com.taldatix.partner.network

data class BookingAcUnitDto(
    val id: Int,
    val booking_id: Int,
    val ac_type: String?,
    val brand_id: Int,
    val brand_name: String?,
    val age_years: Int?,
    val photo_path: String?,
    val created_at: String?
)
