/*
 * Builds one shared ApiService on demand, backed by an OkHttp client that logs each call.
 */
package com.taldatix.partner.network

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    /**
     * Built on the first read of api, which is the only reader of this client.
     */
    private val okHttp: OkHttpClient by lazy {
        val logger = HttpLoggingInterceptor()
        // BASIC keeps request and response bodies out of the log.
        logger.level = HttpLoggingInterceptor.Level.BASIC

        OkHttpClient.Builder()
            .addInterceptor(logger)
            .build()
    }

    val api: ApiService by lazy {
        // Kotlin's lazy is synchronized by default, so concurrent first reads still build a single
        // instance.
        Retrofit.Builder()
            .baseUrl(ApiConfig.BASE_URL)
            .client(okHttp)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
