/*
 * Partner profile in which only id is required and approval_status may be null.
 */
package com.taldatix.partner.network

data class PartnerDto(
    val id: Int,
    val name: String?,
    val mobile: String?,
    val email: String?,
    val city: String?,
    val approval_status: String?
)
