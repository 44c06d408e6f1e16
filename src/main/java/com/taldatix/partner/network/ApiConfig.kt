package com.taldatix.partner.network

object ApiConfig {
    /**
     * Keep the trailing slash, because Retrofit resolves the relative ApiService paths against it.
     */
    const val BASE_URL: String = "https://partner-api.example/api/"
}
