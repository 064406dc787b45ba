/*
 * Holds one match between home and away sides, with start time, status and winner.
 */
package com.selroro.app

/**
 * All properties have defaults, which gives a no-argument constructor; status starts as UPCOMING.
 */
data class FirebaseMatch(
    val id: String = "",
    val seriesId: String = "",
    val matchNumber: Int = 0,
    val homeName: String = "",
    val homeShortName: String = "",
    val homeLogo: String = "",
    val awayName: String = "",
    val awayShortName: String = "",
    val awayLogo: String = "",
    val startTime: Long = 0L,
    val status: String = "UPCOMING",
    val winner: String = ""
)
