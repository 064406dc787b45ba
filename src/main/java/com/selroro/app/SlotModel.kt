/*
 * Immutable slot record: number, match range, participant text and status.
 */
package com.selroro.app

data class SlotModel(
    val slotNumber: Int,
    val startMatch: Int,
    val endMatch: Int,
    val participants: String,
    val status: SlotStatus
)
