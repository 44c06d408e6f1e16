/*
 * Carries a support request's subject and message, with an optional booking id.
 */
package com.taldatix.partner.network

data class SupportTicketRequest(
    val booking_id: Int? = null,
    val subject: String,
    val message: String
)
