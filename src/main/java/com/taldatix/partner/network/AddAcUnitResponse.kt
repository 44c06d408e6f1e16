/*
 * Reply to partnerAddAcUnit; unit_id and photo_path are nullable and may be absent.
 */
package com.taldatix.partner.network

data class AddAcUnitResponse(
    val success: Boolean,
    val message: String? = null,
    val unit_id: Int? = null,
    val photo_path: String? = null
)
