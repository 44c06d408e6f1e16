/*
 * Part linked to a service; every field is nullable, and price and labour charge are strings.
 */
package com.taldatix.partner.network

data class PartDto(
    val id: Int?,
    val service_id: Int?,
    val name: String?,
    val unit: String? = null,
    val price: String? = null,
    val labour_charge: String? = null
)
