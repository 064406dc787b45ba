/*
 * Series record; snake_case property names match JSON keys, and dates stay unparsed strings.
 */
package com.selroro.app.models

data class SeriesModel(
    val id: String?,
    val name: String?,
    val status: String?,
    val start_date: String?,
    val end_date: String?,
    val format: String?,
    val teams: List<TeamModel>?
)
