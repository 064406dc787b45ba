/*
 * Holds one cricket match's team names, short names, optional logos, kickoff time and status as
 * display strings.
 */
package com.selroro.app

data class CricketMatchDisplay(
    val id: String,
    val homeName: String,
    val awayName: String,
    val homeShortName: String,
    val awayShortName: String,
    val homeLogo: String?,
    val awayLogo: String?,
    val kickoffUtc: String?,
    val status: String?
)
