package com.taldatix.partner.network

object ApiConfig {
    /**
     * Keep the trailing slash, because Retrofit resolves the relative ApiService paths against it.
     * The system property partner.api.base_url points the app at another server.
     */
    val BASE_URL: String = System.getProperty("partner.api.base_url") ?: "https://partner-api.example/api/"
}
