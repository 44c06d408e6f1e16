/*
 * Partner document entry in which every field is a nullable string.
 */
package com.taldatix.partner.network

data class PartnerDocumentDto(
    val doc_type: String?,
    val doc_number: String?,
    val file_path: String?,
    val status: String?,
    val created_at: String?
)
