/*
 * Holds raw data for one cricket series; every field is nullable and defaults to null.
 */
package com.selroro.app

data class CricketSeriesApi(
    val id: String? = null,
    val name: String? = null,
    val startDate: String? = null,
    val endDate: String? = null,
    val odi: Int? = null,
    val t20: Int? = null,
    val test: Int? = null,
    val matches: Int? = null,
    val squads: Int? = null
)
