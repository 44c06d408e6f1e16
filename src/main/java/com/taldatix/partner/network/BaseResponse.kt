package com.taldatix.partner.network

/** Generic boolean+message response. */
data class BaseResponse(
    val success: Boolean,
    val message: String? = null
)
