/*
 * Holds the outcome of a support request, with an optional message and ticket id.
 */
package com.taldatix.partner.network

data class SupportTicketResponse(
    val success: Boolean,
    val message: String? = null,
    val ticket_id: Int? = null
)
