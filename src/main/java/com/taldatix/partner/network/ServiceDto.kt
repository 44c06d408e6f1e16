/*
 * Catalog data for one service; every field except id may be null.
 */
package com.taldatix.partner.network

data class ServiceDto(
    val id: Int,
    val category_id: Int?,
    val category_name: String?,
    val name: String?,
    val short_desc: String?,
    val base_price: Double?,
    val approx_duration_min: Int?,
    val thumb_image: String?
)
