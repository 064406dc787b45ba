/*
 * Immutable record of one match: number, teams, logo strings, status and winner.
 */
package com.selroro.app

data class MatchModel(
    val matchNumber: Int,
    val teamA: String,
    val teamB: String,
    val teamALogo: String,
    val teamBLogo: String,
    val status: String,
    val winner: String
)
