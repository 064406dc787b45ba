/*
 * Declares suspend Retrofit calls for cricket matches and series, each sending the caller's
 * Authorization header value unchanged.
 */
package com.selroro.app.api

import com.selroro.app.CricketResponse
import com.selroro.app.CricketSeriesResponse
import retrofit2.http.GET
import retrofit2.http.Header

interface CricketApiService {
    /**
     * Relative path, resolved beneath the client's base URL.
     */
    @GET("v1/cricket/matches")
    suspend fun getMatches(
        @Header("Authorization") authorization: String
    ): CricketResponse

    @GET("v1/cricket/series")
    suspend fun getSeries(
        @Header("Authorization") authorization: String
    ): CricketSeriesResponse
}
