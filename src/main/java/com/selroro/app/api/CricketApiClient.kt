package com.selroro.app.api

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object CricketApiClient {
    /**
     * Must end in "/": Retrofit rejects it otherwise, and service paths resolve beneath it. The
     * system property "cricket.api.baseUrl" points the client at another server.
     */
    private val BASE_URL = System.getProperty("cricket.api.baseUrl", "https://api.bigballsdata.com/")

    val service: CricketApiService by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(CricketApiService::class.java)
    }
}
