/*
 * Holds one user's prediction for a slot; selectedTeam, status, predictionNumber and
 * survivedMatches are mutable and changed in place.
 */
package com.selroro.app

data class SlotPredictionModel(
    val predictionId: String,

    var predictionNumber: Int,

    val slotNumber: Int,

    val userId: String,

    val seriesId: String = "",

    val matchNumber: Int = 0,

    var selectedTeam: String? = null,

    var status: SlotPredictionStatus = SlotPredictionStatus.PENDING,

    var survivedMatches: Int = 0
)
