package com.taldatix.partner.network

// --- Customer rating (partner rates the customer of a booking) ---

data class PartnerSubmitUserRatingRequest(
    val booking_id: Int,
    val rating: Int,
    val comment: String? = null
)
