/*
 * Holds one AC brand from getAcBrands, whose name may be null.
 */
package com.taldatix.partner.network

data class AcBrandDto(
    val id: Int,
    val name: String?
)
