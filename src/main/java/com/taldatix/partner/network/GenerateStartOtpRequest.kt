/*
 * Holds just one required field, the integer booking id.
 */
package com.taldatix.partner.network

data class GenerateStartOtpRequest(
    val booking_id: Int,
)
