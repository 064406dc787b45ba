/*
 * Holds a parsed series API reply in which every field is nullable and defaults to null.
 */
package com.selroro.app

data class CricketSeriesResponse(
    val apikey: String? = null,
    val data: List<CricketSeriesApi>? = null,
    val status: String? = null
)
