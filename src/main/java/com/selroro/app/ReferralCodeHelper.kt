/*
 * Builds a referral code from a fixed prefix plus seven uppercase hex characters taken from a
 * random UUID.
 */
package com.selroro.app

import java.util.UUID

object ReferralCodeHelper {
    fun generate(): String {
        val uuid = UUID.randomUUID()
            .toString()
            .replace("-", "")
            .uppercase()

        return "K11" + uuid.take(7)
    }
}
