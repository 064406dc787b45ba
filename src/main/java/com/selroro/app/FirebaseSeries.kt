/*
 * Holds the data for one series, including the two teams of the current match. Every property has
 * a default, so Kotlin also generates a no-argument constructor for mappers that build objects by
 * reflection.
 */
package com.selroro.app

/**
 * As a data class, equality, hashCode and copy() cover all nineteen properties. currentGlobalMatch
 * defaults to 1, unlike the other counters.
 */
data class FirebaseSeries(
    val id: String = "",
    val name: String = "",
    val format: String = "",
    val startTime: Long = 0L,
    val endTime: Long = 0L,
    val totalMatches: Int = 0,
    val currentGlobalMatch: Int = 1,
    val remainingMatches: Int = 0,
    val status: String = "ACTIVE",
    val visible: Boolean = true,
    val nextMatchNumber: Int = 0,
    val homeTeamName: String    = "",
    val homeTeamShortName: String = "",
    val homeTeamLogo: String    = "",
    val awayTeamName: String    = "",
    val awayTeamShortName: String = "",
    val awayTeamLogo: String    = "",
    val matchStartTime: Long    = 0L,
    val currentMatchOrZero: Int = 0
)
