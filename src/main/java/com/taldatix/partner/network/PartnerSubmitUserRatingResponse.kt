/*
 * Reports whether a rating submission succeeded, with an optional message that defaults to null.
 */
package com.taldatix.partner.network

data class PartnerSubmitUserRatingResponse(
    val success: Boolean,
    val message: String? = null
)
