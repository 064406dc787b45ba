/*
 * Immutable record of a user's match entry; the selected team may be null.
 */
package com.selroro.app

data class MyMatchModel(
    val matchNumber: Int,
    val teamA: String,
    val teamB: String,
    val selectedTeam: String?,
    val predictionCount: Int,
    val status: String
)
