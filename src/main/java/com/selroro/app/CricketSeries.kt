/*
 * Summarises a cricket series: dates, format, match counts and the next upcoming match.
 */
package com.selroro.app

data class CricketSeries(
    val id: String,
    val name: String,
    val startDate: String,
    val endDate: String,
    val format: String,
    val totalMatches: Int,
    val playedMatches: Int,
    val remainingMatches: Int,
    val nextMatchTime: String? = null,
    val nextMatch: CricketMatchDisplay? = null,
    val canJoin: Boolean = false
)
