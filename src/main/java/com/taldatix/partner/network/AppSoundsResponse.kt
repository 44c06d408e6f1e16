/*
 * Reply to getAppSounds: a nullable map of string keys to string values.
 */
package com.taldatix.partner.network

data class AppSoundsResponse(
    val success: Boolean,
    val message: String? = null,
    val sounds: Map<String, String>?
)
