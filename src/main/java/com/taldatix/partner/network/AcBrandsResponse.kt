/*
 * Wraps the getAcBrands reply; brands is nullable, so check it before use.
 */
package com.taldatix.partner.network

data class AcBrandsResponse(
    val success: Boolean,
    val message: String? = null,
    val brands: List<AcBrandDto>?
)
