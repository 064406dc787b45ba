/*
 * Holds one wallet ledger entry with its type, amount, status, balances before and after, and an
 * optional creation time. Every field has a default, so Kotlin also generates a no-argument
 * constructor.
 */
package com.selroro.app

import com.google.firebase.Timestamp

data class WalletTransaction(
    val uid: String = "",
    val type: String = "",
    val amount: Double = 0.0,
    val status: String = "",
    val orderId: String = "",
    val paymentId: String = "",
    val balanceBefore: Double = 0.0,
    val balanceAfter: Double = 0.0,
    val description: String = "",
    val createdAt: Timestamp? = null
)
