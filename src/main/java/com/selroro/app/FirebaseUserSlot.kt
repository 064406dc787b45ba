/*
 * Holds one user's entry in a slot of a series; every property has a default, so Kotlin also
 * generates a no-argument constructor.
 */
package com.selroro.app

data class FirebaseUserSlot(
    val id: String = "",
    val userId: String = "",
    val slotId: String = "",
    val seriesId: String = "",
    val status: String = "ACTIVE",
    val joinedAt: Long = 0,
    val currentMatchNumber: Int = 1,
    val eliminated: Boolean = false,
    val eliminatedAtMatch: Int = 0,
    val completed: Boolean = false,
    val rank: Int = 0
)
