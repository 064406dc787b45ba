/*
 * Holds one slot's progress in a series as immutable values: match position, alive versus total
 * predictions, and a status string.
 */
package com.selroro.app

data class MySlotModel(
    val slotId: String,
    val slotNumber: Int,
    val seriesId: String,
    val seriesName: String,

    val currentMatch: Int,
    val totalMatches: Int,
    val alivePredictions: Int,
    val totalPredictions: Int,

    val status: String
)
