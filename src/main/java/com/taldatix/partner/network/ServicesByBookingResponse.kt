/*
 * Reply with one category's service rates; services may be null, not only empty.
 */
package com.taldatix.partner.network

data class ServicesByBookingResponse(
    val success: Boolean,
    val message: String? = null,
    val category_id: Int? = null,
    val category_name: String? = null,
    val booking_service_id: Int? = null,
    val services: List<ServiceRateDto>?
)
