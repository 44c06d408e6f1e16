/*
 * Holds an upload's success flag, an optional message and an optional file path.
 */
package com.taldatix.partner.network

data class UploadDocumentResponse(
    val success: Boolean,
    val message: String? = null,
    val file_path: String? = null
)
