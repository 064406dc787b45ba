/*
 * Holds one user's team pick for a match, with entry fee, status, result and timestamps.
 */
package com.selroro.app

/**
 * Status defaults to PENDING; result and resolvedAt default to empty and zero.
 */
data class FirebasePrediction(
    val id: String = "",
    val userId: String = "",
    val slotId: String = "",
    val seriesId: String = "",
    val matchId: String = "",
    val matchNumber: Int = 0,
    val selectedTeam: String = "",
    val entryFee: Long = 0L,
    val status: String = "PENDING",
    val result: String = "",
    val createdAt: Long = 0L,
    val resolvedAt: Long = 0L
)
