/*
 * Checks the slot list screen and the repository's joinSlot against seeded series documents. It
 * covers which slot numbers are listed, which are joinable, and how slots that already hold
 * predictions are hidden. It also checks the status text that replaces the list, and what joining
 * writes and passes to the prediction screen. Slot ids join series, fee and slot number, and slot
 * n runs from match n to n + 9.
 */
package com.selroro.app

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric

/** Job 5: slot windows, hidden slots, status texts and FirebaseSlotRepository.joinSlot. */
class SlotFlowTest : PlayTestBase() {

    /**
     * Opens the slot list for a series at entry fee 50 and idles so the series read lands.
     */
    private fun open(id: String = "s1"): SlotActivity {
        val i = Intent(app, SlotActivity::class.java).putExtra("entryFee", 50).putExtra("seriesId", id)
        return Robolectric.buildActivity(SlotActivity::class.java, i).setup().get().also { idle() }
    }

    private fun SlotActivity.status() = findViewById<TextView>(R.id.tvSlotStatus).text.toString()
    private fun SlotActivity.slots() = findViewById<RecyclerView>(R.id.recyclerSlots).rows()

    @Test fun joiningOpenSlotWritesItAndOpensPredictions() {
        val uid = signIn()
        series("s1", 5, 30)
        val rows = open().slots()
        // With series("s1", 5, 30), slots 5 to 10 are listed, the first three joinable and the
        // rest upcoming.
        assertEquals((5..10).map { "$it" }, rows.map { it.text(R.id.tvSlotNumber) })
        assertEquals(List(3) { "JOIN NOW" } + List(3) { "UPCOMING" }, rows.map { it.text(R.id.tvSlotStatusText) })

        // Tapping an upcoming row starts nothing and shows no toast.
        rows[3].performClick()
        idle()
        assertNull(nextStarted())
        assertNull(lastToast())

        rows[1].performClick()
        idle()
        // Joining slot 6 at fee 50 gives this id with a window ending at match 15. The user is
        // written as a participant and as a joined entry with no predictions.
        val id = "s1_50_slot_6"
        assertEquals(15L, doc("slots/$id")!!["endMatch"])
        assertEquals(uid, doc("slots/$id/participants/$uid")!!["userId"])
        assertEquals(0L, doc("users/$uid/joinedSlots/$id")!!["predictionCount"])
        val next = nextStarted()!!
        assertEquals(SlotPredictionActivity::class.java.name, next.component!!.className)
        assertEquals(listOf(uid, "s1", id), listOf("userId", "seriesId", "slotId").map { next.getStringExtra(it) })
        // The prediction screen gets the fee, slot 6, the 6 to 15 window and current match 5.
        assertEquals(listOf(50, 6, 6, 15, 5), listOf("entryFee", "slotNumber", "slotStartMatch", "slotEndMatch", "currentMatch")
            .map { next.getIntExtra(it, 0) })
    }

    @Test fun slotWindowsHideSavedSlotsAndReportSeriesState() {
        val uid = signIn()
        series("s1", 5, 20)
        // Only slot 6 of s1 is hidden because it holds predictions; slot 7 has none, and slot 8's
        // entry belongs to s2.
        put("users/$uid/joinedSlots/a", "seriesId" to "s1", "slotNumber" to 6, "predictionCount" to 3)
        put("users/$uid/joinedSlots/b", "seriesId" to "s1", "slotNumber" to 7, "predictionCount" to 0)
        put("users/$uid/joinedSlots/c", "seriesId" to "s2", "slotNumber" to 8, "predictionCount" to 2)
        assertEquals(listOf("5", "7", "8", "9", "10"), open().slots().map { it.text(R.id.tvSlotNumber) })

        // With series("s1", 15, 20) only slot 11, running matches 11 to 20, is listed, and it is
        // joinable.
        series("s1", 15, 20)
        val last = open().slots().single()
        assertEquals("11" to "JOIN NOW", last.text(R.id.tvSlotNumber) to last.text(R.id.tvSlotStatusText))

        // Once slot 11 holds a prediction the list gives way to status text. Each status covers
        // one case: no new slots, no slots at all, a hidden series, a closed series, or a missing
        // id.
        put("users/$uid/joinedSlots/d", "seriesId" to "s1", "slotNumber" to 11, "predictionCount" to 1)
        assertEquals("NO NEW SLOTS AVAILABLE", open().status())
        series("s1", 1, 9)
        assertEquals("NO SLOTS AVAILABLE", open().status())
        series("s1", 1, 30, "visible" to false)
        assertEquals("UNAVAILABLE", open().status())
        series("s1", 1, 30, "status" to "CLOSED")
        assertEquals("CLOSED", open().status())
        assertEquals("SERIES NOT FOUND", open("none").status())
    }

    @Test fun joinSlotRefusals() {
        val repo = FirebaseSlotRepository()
        // fails returns the refusal message, or null when joinSlot succeeds.
        fun join(n: Int) = fails { repo.joinSlot("s1", n, 10) }
        // Checks run in order: login, then the series exists, is visible and is active. Last comes
        // the slot number, where 12 is unavailable, 4 is already closed and 11 joins.
        assertEquals("Please login first", join(5))
        val uid = signIn()
        assertEquals("Series not found", join(5))
        series("s1", 5, 20, "visible" to false)
        assertEquals("Series is unavailable", join(5))
        series("s1", 5, 20, "status" to "CLOSED")
        assertEquals("Series is not active", join(5))
        series("s1", 5, 20)
        assertEquals("This slot is not available", join(12))
        assertEquals("This slot is already closed", join(4))
        assertNull(join(11))

        val joined = "users/$uid/joinedSlots/s1_10_slot_11"
        // Joining a slot already joined returns its id even with the series closed, and keeps
        // predictionCount at 4 instead of resetting it.
        ref(joined).update("predictionCount", 4)
        series("s1", 5, 20, "status" to "CLOSED")
        assertEquals("s1_10_slot_11", runBlocking { repo.joinSlot("s1", 11, 10) })
        assertEquals(4L, doc(joined)!!["predictionCount"])
    }
}
