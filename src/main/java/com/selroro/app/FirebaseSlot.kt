/*
 * Holds one slot of a series, linked by seriesId. All-default properties give it a no-argument
 * constructor.
 */
package com.selroro.app

data class FirebaseSlot(
    val id: String = "",
    val seriesId: String = "",
    val slotNumber: Int = 0,
    val startMatchNumber: Int = 0,
    val endMatchNumber: Int = 0,
    val entryFee: Long = 0L,
    val status: String = "OPEN",
    val createdAt: Long = 0L,
    val maxMatches: Int = 10
)
