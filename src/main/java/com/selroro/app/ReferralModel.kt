/*
 * One referral between two users; status defaults to Joined.
 */
package com.selroro.app

data class ReferralModel(
    val referralId: String = "",
    val referrerUid: String = "",
    val referredUid: String = "",
    val referredUserName: String = "",
    val status: String = "Joined"
)
