/*
 * One prediction row: a fixed number and the chosen team name, which stays null until a team is
 * picked.
 */
package com.selroro.app

data class PredictionItem(
    val predictionNumber: Int,
    var selectedTeam: String? = null
)
