/*
 * One service's rate, where amount is a nullable string, not a number.
 */
package com.taldatix.partner.network

data class ServiceRateDto(
    val service_id: Int?,
    val service_name: String?,
    val category_name: String? = null,
    val amount: String? = null
)
