/*
 * Holds the outcome of sharing an estimate; only the success flag is required, while message,
 * estimate id and total amount may be absent.
 */
package com.taldatix.partner.network

data class ShareEstimateV2Response(
    val success: Boolean,
    val message: String? = null,
    val estimate_id: Int? = null,
    val total_amount: Double? = null
)
