/*
 * Drives the slot prediction screen and the repository's prediction save against seeded data. Each
 * test signs in, gives the user a balance, seeds series s1 and match 5, and joins slot 5 at a fee
 * of 10. The screen is then opened with extras that match that slot. The first test walks adding,
 * deleting and picking teams through to payment, then checks the writes, the balance, the alarms
 * and the next screen. The second covers refusals inside the screen, and the third calls
 * savePredictions directly, clearing each condition before testing the next so every refusal
 * message is reached in turn.
 */
package com.selroro.app

import android.app.AlarmManager
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Job 6: the prediction screen and FirebaseSlotRepository.savePredictions. */
class PredictionFlowTest : PlayTestBase() {
    /**
     * Construction is deferred until a test first uses the repository, rather than happening when
     * the test instance is built.
     */
    private val repo by lazy { FirebaseSlotRepository() }
    /**
     * Id that joinSlot("s1", 5, 10) is expected to create, made of series id, fee and slot number;
     * the saved prediction ids embed it.
     */
    private val slot = "s1_10_slot_5"
    private lateinit var uid: String

    /**
     * Seeds match 5 of series s1 two hours after now (7,200,000 ms). The overrides in f follow the
     * defaults, and savePredictionsRules relies on an override replacing the default with the same
     * key.
     */
    private fun match(vararg f: Pair<String, Any?>) = put("series/s1/matches/m5", "matchNumber" to 5,
        "teamA" to "India", "teamB" to "Australia", "status" to "UPCOMING", "startTime" to now + 7_200_000, *f)

    /**
     * The joined entry this creates is what both the screen and savePredictions look up, so it
     * must exist before any screen opens.
     */
    private fun join(balance: Long) {
        uid = signIn()
        put("users/$uid", "balance" to balance)
        series("s1", 5, 30)
        match()
        runBlocking { repo.joinSlot("s1", 5, 10) }
    }

    /**
     * Slot 5 covers matches 5 to 14 with match 5 current; idling lets the first reads land before
     * any assertion.
     */
    private fun screen(): SlotPredictionActivity {
        val i = Intent(app, SlotPredictionActivity::class.java).putExtra("userId", uid).putExtra("seriesId", "s1")
            .putExtra("slotId", slot).putExtra("entryFee", 10).putExtra("slotNumber", 5)
            .putExtra("slotStartMatch", 5).putExtra("slotEndMatch", 14).putExtra("currentMatch", 5)
        return Robolectric.buildActivity(SlotPredictionActivity::class.java, i).setup().get().also { idle() }
    }

    private fun SlotPredictionActivity.t(id: Int) = findViewById<TextView>(id).text.toString()
    private fun SlotPredictionActivity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Clicks the view with the given id inside the row at that index of the predictions list.
     */
    private fun SlotPredictionActivity.tap(row: Int, id: Int) =
        findViewById<RecyclerView>(R.id.recyclerPredictions).rows()[row].findViewById<View>(id).performClick()

    /**
     * Reads the message of the latest alert dialog, then presses its positive button and idles so
     * the work it starts finishes; the message is returned for the amount check.
     */
    private fun confirm(): String {
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        val message = d.findViewById<TextView>(android.R.id.message)!!.text.toString()
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        return message
    }

    @Test fun predictPayAndSave() {
        join(100)
        val a = screen()
        assertEquals("India" to "Australia", a.t(R.id.tvTeamA) to a.t(R.id.tvTeamB))
        assertEquals("1 USERS JOINED", a.t(R.id.tvJoinedUsers))
        // Opening the screen schedules three alarms; after the save the same list must be empty.
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        assertEquals(3, alarms.scheduledAlarms.size)

        // Four predictions at a fee of 10 give a pool of ₹40, shown with ₹20 for first prize and
        // ₹4 for second, that is half and a tenth of the pool.
        ref("slots/$slot").update("totalPredictions", 4)
        idle()
        assertEquals(listOf("₹40.00", "₹20.00", "₹4.00"), listOf(R.id.tvTotalPool, R.id.tvFirstPrize, R.id.tvSecondPrize).map { a.t(it) })

        // Three rows minus the first leaves two, renumbered 1 and 2 rather than 2 and 3.
        repeat(3) { a.click(R.id.btnAddPrediction) }
        a.tap(0, R.id.btnDeletePrediction)
        assertEquals(listOf("1", "2"), a.findViewById<RecyclerView>(R.id.recyclerPredictions).rows().map { it.text(R.id.tvPredictionNumber) })
        // Back to three rows. Only rows 1 and 3 get a team, so Done is refused and the toast names
        // Prediction 2.
        a.click(R.id.btnAddPrediction)
        a.tap(0, R.id.btnPredictionTeamA)
        a.tap(2, R.id.btnPredictionTeamA)
        a.click(R.id.btnDone)
        assertEquals("Select a team for Prediction 2", lastToast())
        a.tap(1, R.id.btnPredictionTeamB)
        a.click(R.id.btnDone)
        // Three predictions at 10 each make ₹30, charged only when the dialog is confirmed: the
        // balance drops from 100 to 70.
        assertTrue(confirm().contains("Total Amount: ₹30"))

        assertEquals(70.0, doc("users/$uid")!!["balance"])
        // The same predictions are stored under the user's joined entry and under the slot's
        // participant entry. Ids join user, slot, match 5 and the prediction number; team A is
        // saved as India and team B as Australia, and all are ALIVE.
        for (path in listOf("users/$uid/joinedSlots/$slot", "slots/$slot/participants/$uid")) {
            val saved = ref(path).collection("predictions").get().result.documents
            assertEquals((1..3).map { "${uid}_${slot}_5_$it" }, saved.map { it.id }.sorted())
            assertEquals(mapOf(1L to "India", 2L to "Australia", 3L to "India"), saved.associate { it.getLong("predictionNumber") to it.getString("selectedTeam") })
            assertEquals(setOf("ALIVE"), saved.map { it.getString("status") }.toSet())
        }
        // After the save the joined entry counts 3, the alarms are cancelled and the main screen
        // is started.
        assertEquals(3L, doc("users/$uid/joinedSlots/$slot")!!["predictionCount"])
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    /**
     * With 5 in the wallet, Done with no rows gives a toast, and one row costing 10 is refused
     * after the dialog.
     */
    @Test fun emptyShortWalletAndFiftyLimitAreRefused() {
        join(5)
        val a = screen()
        a.click(R.id.btnDone)
        assertEquals("Add at least 1 prediction", lastToast())
        a.click(R.id.btnAddPrediction)
        a.tap(0, R.id.btnPredictionTeamA)
        a.click(R.id.btnDone)
        confirm()
        assertEquals("Insufficient wallet balance. Required ₹10", lastToast())
        assertEquals(5L, doc("users/$uid")!!["balance"])
        // A refused payment charges nothing and leaves predictionLocked unset on the joined entry.
        assertNull(doc("users/$uid/joinedSlots/$slot")!!["predictionLocked"])

        // One row already exists, so the 49th click reaches 50 and the 50th is refused with a
        // toast; the counter reads 50 / 50 and the add button is disabled.
        repeat(50) { a.click(R.id.btnAddPrediction) }
        assertEquals("Maximum 50 predictions allowed", lastToast())
        assertEquals("50 / 50", a.t(R.id.tvPredictionCount))
        assertFalse(a.findViewById<View>(R.id.btnAddPrediction).isEnabled)
    }

    /**
     * join(0) shows a slot can be joined with no balance, and the final save here also succeeds at
     * zero balance. fails returns the refusal message, or null on success.
     */
    @Test fun savePredictionsRules() {
        join(0)
        // Builds a prediction with an empty id and the given number and team for match 5 of slot
        // 5.
        fun p(n: Int, team: String? = "India") = SlotPredictionModel("", n, 5, uid, "s1", 5, team)
        fun save(vararg ps: SlotPredictionModel, match: Int = 5, id: String = slot) =
            fails { repo.savePredictions("s1", id, 5, match, ps.toList()) }
        val joined = "users/$uid/joinedSlots/$slot"

        // Slot checks come first: an unjoined slot id, match 15 past the 5 to 14 window, then a
        // match other than the current one, 5.
        assertEquals("You have not joined this slot", save(p(1), id = "s1_10_slot_6"))
        assertEquals("Match 15 is outside Slot 5. Slot 5 runs from Match 5 to Match 14.", save(p(1), match = 15))
        assertEquals("This slot is currently waiting for Match 5 prediction.", save(p(1), match = 6))
        // The joined entry's status is checked next, with ELIMINATED and COMPLETED each giving
        // their own message.
        ref(joined).update("status", "ELIMINATED")
        assertEquals("You are eliminated from this slot", save(p(1)))
        ref(joined).update("status", "COMPLETED")
        assertEquals("This slot is already completed", save(p(1)))
        // Once predictions exist, the submitted count must equal alivePredictions, so 2 alive with
        // 1 submitted is refused; with 0 alive the save is refused outright.
        ref(joined).update(mapOf("status" to "ACTIVE", "predictionCount" to 3, "alivePredictions" to 2))
        assertEquals("You must submit exactly 2 predictions. You submitted 1.", save(p(1)))
        ref(joined).update("alivePredictions", 0)
        assertEquals("No ALIVE predictions remain in this slot", save(p(1)))
        // Resets the count so the remaining checks run as a first save for the match.
        ref(joined).update("predictionCount", 0)

        // Match checks follow: a TBA team, then an announced winner, then a LIVE status; each
        // match(...) call rewrites match 5 from the defaults with one override.
        match("teamB" to "TBA")
        assertEquals("Match teams are not available", save(p(1)))
        match("winner" to "India")
        assertEquals("Winner already announced for Match 5. This match is locked.", save(p(1)))
        match("status" to "LIVE")
        assertEquals("Predictions are locked for Match 5", save(p(1)))
        // A matchNumber stored as the string "5" is still accepted, so the checks reach the
        // prediction list itself.
        match("matchNumber" to "5")
        // List checks come last: duplicate numbers, a number outside 1 to 50, a blank team (a
        // single space counts as none) and a team not playing the match.
        assertEquals("Duplicate prediction numbers are not allowed", save(p(1), p(1)))
        assertEquals("Prediction number must be between 1 and 50", save(p(51)))
        assertEquals("Select a team for Prediction 2", save(p(1), p(2, " ")))
        assertEquals("Invalid team selected in Prediction 1", save(p(1, "Pakistan")))
        // None of the refused calls wrote a prediction.
        assertNull(ref("slots/$slot/participants/$uid").collection("predictions").get().result.documents.firstOrNull())

        // Teams match regardless of case, so "australia" is accepted. The save sets the slot's
        // totalPredictions and both counters on the joined entry to 2, and a second save for match
        // 5 is then refused.
        assertNull(save(p(1), p(2, "australia")))
        assertEquals(2, ref("slots/$slot/participants/$uid").collection("predictions").get().result.size())
        assertEquals(2L, doc("slots/$slot")!!["totalPredictions"])
        assertEquals(listOf(2L, 2L), listOf("predictionCount", "alivePredictions").map { doc(joined)!![it] })
        assertEquals("Predictions for Match 5 are already saved.", save(p(1), p(2)))
    }
}
