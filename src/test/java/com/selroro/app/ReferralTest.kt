/*
 * Covers the refer-and-earn tab and the referral code entry screen against seeded referral and
 * earning documents. The tab tests check how the user's code, totals and history are shown, copied
 * and shared. They also check that referrals and earnings for the same person merge into one
 * history row, and that other referrers' records are left out. The entry tests host the fragment
 * in a bare activity and apply codes. They check the documents a good code writes, and the
 * refusals, after which the button is restored and nothing is written.
 */
package com.selroro.app

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/** Jobs 14 (Refer & Earn) and 15 (apply a referral code). */
class ReferralTest : AppTest() {

    private fun Activity.t(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.click(id: Int) { findViewById<View>(id).performClick(); idle() }

    private fun referEarn(): Activity = mainTab(R.id.nav_Refer)

    /**
     * Reads each history row as name, deposit, reward and status joined by " | ", sorted so
     * assertions do not depend on the order rows were added.
     */
    private fun Activity.history() = findViewById<LinearLayout>(R.id.referralHistoryContainer).let { c ->
        (0 until c.childCount).map { i ->
            listOf(R.id.historyUserName, R.id.historyDeposit, R.id.historyReward, R.id.historyStatus)
                .joinToString(" | ") { c.getChildAt(i).findViewById<TextView>(it).text }
        }.sorted()
    }

    @Test
    fun referEarnShowsCodeCopiesSharesAndHistory() {
        val uid = signIn()
        put("users/$uid", "referralCode" to "ASHA50")
        put("referrals/r1", "referrerUid" to uid, "referredUid" to "u1", "referredUserName" to "Ben")
        // The referral and its earning share referredUid u1, so they give one row, a total of ₹50
        // and a count of 1; whole amounts show without decimals.
        put("referralEarnings/u1", "referrerUid" to uid, "referredUid" to "u1", "referredUserName" to "Ben",
            "qualifyingAmount" to 500, "rewardAmount" to 50, "status" to "Credited")
        val a = referEarn()
        assertEquals("ASHA50", a.t(R.id.referralCodeText))
        assertEquals("₹50", a.t(R.id.totalEarnedText))
        assertEquals("1", a.t(R.id.successfulReferralsText))
        assertEquals(listOf("Ben | Deposited ₹500 | Earned ₹50 | Credited"), a.history())
        // The empty-history text is hidden once a row exists.
        assertEquals(View.GONE, a.findViewById<View>(R.id.emptyHistoryText).visibility)

        a.click(R.id.copyCodeButton)
        // Copy puts the raw code on the system clipboard and toasts.
        val clip = (app.getSystemService(ClipboardManager::class.java)).primaryClip!!
        assertEquals("ASHA50", clip.getItemAt(0).text.toString())
        assertEquals("Referral code copied", lastToast())

        a.click(R.id.shareReferralButton)
        val chooser = nextStarted()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // Share starts a chooser wrapping a SEND intent whose text contains the code.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Referral Code: ASHA50"))
    }

    @Test
    fun referEarnHistoryMergeTotalAndEmpty() {
        val uid = signIn()
        put("users/$uid", "name" to "Asha")
        put("referrals/r1", "referrerUid" to uid, "referredUid" to "u1", "referredUserName" to "Ben")
        put("referrals/r2", "referrerUid" to uid, "referredUid" to "u2", "referredUserName" to "Cy")
        // r3 has no referredUid, and x belongs to another referrer.
        put("referrals/r3", "referrerUid" to uid, "referredUserName" to "Dev")
        put("referrals/x", "referrerUid" to "other", "referredUid" to "u9", "referredUserName" to "Eve")
        put("referralEarnings/u1", "referrerUid" to uid, "referredUid" to "u1", "referredUserName" to "Ben",
            "qualifyingAmount" to 250.5, "rewardAmount" to 10.25, "status" to "Credited")
        put("referralEarnings/u4", "referrerUid" to uid, "referredUid" to "u4", "referredUserName" to "Fay",
            "rewardAmount" to 2.25)
        // n has no referredUid and its name differs from r2's only in case; y belongs to another
        // referrer.
        put("referralEarnings/n", "referrerUid" to uid, "referredUserName" to "cy", "qualifyingAmount" to 100)
        put("referralEarnings/y", "referrerUid" to "other", "referredUid" to "u9", "rewardAmount" to 99)
        val a = referEarn()
        // With no referralCode stored, the code text keeps its placeholder and copying is refused.
        assertEquals("Generating...", a.t(R.id.referralCodeText))
        // Only this user's rewards count: 10.25 + 2.25 = 12.50, with y's 99 left out.
        assertEquals("₹12.50", a.t(R.id.totalEarnedText))
        assertEquals("4", a.t(R.id.successfulReferralsText))
        // There are four rows, not six. r1 and u1 merge by referredUid, and r2 gets no row of its
        // own while the row for n carries n's name, deposit and a pending reward. r3 alone shows
        // as joined with its reward pending, and u4 shows without any referral. Fractional amounts
        // get two decimals.
        assertEquals(listOf(
            "Ben | Deposited ₹250.50 | Earned ₹10.25 | Credited",
            "Dev | Joined KING11S | Reward pending | Joined",
            "Fay | Joined KING11S | Earned ₹2.25 | Credited",
            "cy | Deposited ₹100 | Reward pending | Credited"), a.history())
        a.click(R.id.copyCodeButton)
        assertEquals("Referral code not available", lastToast())

        // A fresh user with a code but no referrals sees the empty text and totals of ₹0 and 0.
        put("users/${signIn()}", "referralCode" to "ASHA50")
        val empty = referEarn()
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.emptyHistoryText).visibility)
        assertEquals(listOf("₹0", "0"), listOf(R.id.totalEarnedText, R.id.successfulReferralsText).map { empty.t(it) })

        // Leaving the tab before the read of a missing user document returns.
        signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Selecting each tab and executing pending transactions puts the refer fragment on and
        // takes it off before the read completes.
        for (tab in listOf(R.id.nav_Refer, R.id.nav_home)) {
            main.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = tab
            main.supportFragmentManager.executePendingTransactions()
        }
        idle()
        // This user has no document, yet the not-found toast must not appear once the fragment is
        // gone.
        assertNotEquals("User account not found", lastToast())
    }

    /**
     * Hosts ReferralCodeFragment alone in a plain FragmentActivity with the app theme, committed
     * at once so its views can be found straight away.
     */
    private fun codeScreen(): FragmentActivity {
        val a = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        a.setTheme(R.style.Theme_KING11S)
        a.supportFragmentManager.beginTransaction().add(android.R.id.content, ReferralCodeFragment()).commitNow()
        return a
    }

    /**
     * Types the code into the input and presses apply, idling through the click.
     */
    private fun FragmentActivity.apply(code: String) {
        findViewById<EditText>(R.id.referralCodeInput).setText(code)
        click(R.id.applyReferralButton)
    }

    @Test
    fun applyingACodeRecordsTheReferralAndOpensMain() {
        put("users/ref1", "referralCode" to "ASHA50")
        val uid = signIn()
        put("users/$uid", "name" to "Ben", "referralCode" to "BEN77")
        val a = codeScreen()
        // Input is trimmed and matched regardless of case, so " asha50 " applies ASHA50, the code
        // owned by ref1.
        a.apply(" asha50 ")
        assertEquals("Referral code applied successfully!", lastToast())
        assertEquals("ref1" to "ASHA50", doc("users/$uid")!!.let { it["referredBy"] to it["referralCodeUsed"] })
        // An earning document keyed by the new user's uid records the referral as Joined with zero
        // amounts; timestamps are left out of the comparison.
        val earning = doc("referralEarnings/$uid")!!
        assertEquals(mapOf("referrerUid" to "ref1", "referredUid" to uid, "referredUserName" to "Ben",
            "referralCode" to "ASHA50", "status" to "Joined", "qualifyingAmount" to 0.0, "rewardAmount" to 0.0),
            earning.filterKeys { it !in setOf("createdAt", "creditedAt") })
        // Success starts the main screen and finishes this one; skip also starts the main screen.
        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
        assertTrue(a.isFinishing)

        val b = codeScreen()
        b.click(R.id.skipReferralButton)
        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun applyingACodeRefusals() {
        put("users/ref1", "referralCode" to "ASHA50")
        val a = codeScreen()
        val input = a.findViewById<EditText>(R.id.referralCodeInput)
        // Input errors are set on the field even with no one signed in: first blank input, then a
        // two-letter code.
        a.apply("  ")
        assertEquals("Enter referral code", input.error.toString())
        a.apply("ab")
        assertEquals("Enter a valid referral code", input.error.toString())
        // A well-formed code with no signed-in user is refused by toast.
        a.apply("ASHA50")
        assertEquals("Please login first", lastToast())

        val uid = signIn()
        // Each case replaces the user document when one is given, then applies a code. The first
        // has no document at all, and the own-code case differs from BEN77 only in case. The last
        // keeps the previous document, whose code ZZ does not clash, and adds an earning for this
        // user, so only the earning check can refuse it.
        val cases = listOf(
            Triple(null, "ASHA50", "User account not found"),
            Triple(mapOf("referredBy" to "x"), "ASHA50", "Referral code has already been used"),
            Triple(mapOf("referralCode" to "BEN77"), "ben77", "You cannot use your own referral code"),
            Triple(mapOf("referralCode" to "ZZ"), "NOPE1", "Invalid referral code"),
            Triple(null, "ASHA50", "Referral has already been processed"))
        for ((user, code, toast) in cases) {
            if (user != null) ref("users/$uid").set(user)
            if (toast.startsWith("Referral has")) put("referralEarnings/$uid", "referrerUid" to "old")
            a.apply(code)
            assertEquals(toast, lastToast())
            // After each refusal the button text and enabled state are restored.
            assertEquals("APPLY REFERRAL CODE", a.t(R.id.applyReferralButtonText))
            assertTrue(a.findViewById<View>(R.id.applyReferralButton).isEnabled)
        }
        // No refusal wrote referredBy, started a screen or finished the activity, and the earlier
        // earning is left as it was.
        assertNull(doc("users/$uid")!!["referredBy"])
        assertEquals(mapOf("referrerUid" to "old"), doc("referralEarnings/$uid"))
        assertNull(nextStarted())
        assertFalse(a.isFinishing)
    }
}
