/*
 * Holds one referral history row, as the fragment builds and renders it.
 */
package com.selroro.app

data class ReferralHistoryItem(
    val userName: String,
    val depositAmount: Double,
    val rewardAmount: Double,
    val status: String
)
