/*
 * Checks the My Matches list, the per-slot predictions screen, the next-match pick editor, the
 * winners tabs and several list adapters and comparators. Screens backed by the repository are
 * seeded through users/<uid>/joinedSlots documents and their predictions subcollection. They are
 * then read through the opened activity, or by calling FirebaseSlotRepository directly. rows()
 * lays out a real RecyclerView at a fixed size so every row is an attached child. row() creates
 * and binds one holder straight from an adapter with no layout. ctx wraps the application in the
 * app theme so inflated rows can resolve themed attributes.
 */
package com.selroro.app

import android.app.Activity
import android.content.Intent
import android.view.ContextThemeWrapper
import android.view.View
import android.view.View.GONE
import android.view.View.MeasureSpec
import android.view.View.VISIBLE
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Jobs 7 (My Matches), 8 (My predictions), 9 (Next-match picks), 10 (Winners tabs), 27 (Lists). */
class MySlotsScreensTest : AppTest() {

    /**
     * A getter, so each use builds a new themed wrapper.
     */
    private val ctx get() = ContextThemeWrapper(app, R.style.Theme_KING11S)

    /**
     * The item animator is removed so a deleted row is not kept as an animating child; the
     * synchronous measure and layout at 1000 by 20000 px attach every row at once.
     */
    private fun RecyclerView.rows(): List<View> {
        itemAnimator = null
        measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(20000, MeasureSpec.EXACTLY))
        layout(0, 0, 1000, 20000)
        return (0 until childCount).map { getChildAt(it) }
    }

    /**
     * Binds position i into a fresh holder whose parent is a throwaway themed RecyclerView;
     * nothing is laid out.
     */
    private fun <H : RecyclerView.ViewHolder> RecyclerView.Adapter<H>.row(i: Int): View {
        val h = onCreateViewHolder(RecyclerView(ctx).apply { layoutManager = LinearLayoutManager(ctx) }, getItemViewType(i))
        onBindViewHolder(h, i)
        return h.itemView
    }

    private fun View.texts(vararg ids: Int) = ids.map { findViewById<TextView>(it).text.toString() }

    /**
     * Document id is p<n>-<match> and selectedTeam is T<n>, so row text is predictable, e.g. n 3
     * reads P3 T3.
     */
    private fun pred(uid: String, slot: String, n: Int, match: Int, status: String) =
        put("users/$uid/joinedSlots/$slot/predictions/p$n-$match", "matchNumber" to match,
            "predictionNumber" to n, "selectedTeam" to "T$n", "status" to status)

    /**
     * Defaults to series s1 and slot 5; pairs passed in f come after these defaults, and the
     * slotNumber 3 case relies on them taking precedence.
     */
    private fun js(uid: String, id: String, vararg f: Pair<String, Any?>) =
        put("users/$uid/joinedSlots/$id", "seriesId" to "s1", "slotNumber" to 5, *f)

    private fun myMatches(): Activity = mainTab(R.id.nav_matches)

    /**
     * Only slot number, alive count and status vary; the other positional values are fixed.
     */
    private fun slot(n: Int, status: String, alive: Int = 1) = MySlotModel("s$n", n, "x", "X", 1, 10, alive, 3, status)

    @Test
    fun myMatchesShowsJoinedSlotAndOpensItsPredictions() {
        val uid = signIn()
        put("series/s1", "name" to "IPL")
        // Slot 3 runs from match 3 to 12 and is at match 5, with two prediction documents: one
        // alive, one eliminated.
        js(uid, "sl", "slotNumber" to 3, "startMatch" to 3, "endMatch" to 12, "currentMatch" to 5,
            "predictionCount" to 2, "alivePredictions" to 2, "status" to "active")
        pred(uid, "sl", 1, 5, "ALIVE")
        pred(uid, "sl", 2, 5, "ELIMINATED")
        val row = myMatches().findViewById<RecyclerView>(R.id.recyclerMyMatches).rows().single()
        // The alive figure is 1, counted from the prediction documents rather than the stored
        // alivePredictions of 2, while the total of 2 comes from predictionCount.
        assertEquals(listOf("3", "IPL", "MATCH 5 / 12", "Current Match 5", "1 ALIVE • 2 TOTAL", "● ACTIVE", "OPEN"),
            row.texts(R.id.tvSlotNumber, R.id.tvSeriesName, R.id.tvProgress, R.id.tvCurrentMatch, R.id.tvPredictions, R.id.tvStatus, R.id.tvOpen))
        row.findViewById<View>(R.id.tvOpen).performClick()
        val i = nextStarted()!!
        assertEquals(MyPredictionActivity::class.java.name, i.component!!.className)
        // totalMatches carries endMatch 12, and matchNumber equals currentMatch.
        assertEquals(listOf("sl", "s1", "IPL", "ACTIVE"), listOf("slotId", "seriesId", "seriesName", "slotStatus").map { i.getStringExtra(it) })
        assertEquals(listOf(3, 5, 5, 12, 1, 2), listOf("slotNumber", "currentMatch", "matchNumber", "totalMatches",
            "alivePredictions", "totalPredictions").map { i.getIntExtra(it, -1) })
    }

    @Test
    fun joinedSlotsHidingRulesAndOrder() {
        val uid = signIn()
        put("series/s1", "name" to "IPL")
        // One slot per rule: padded or lowercase statuses, eliminated and closed slots, a slot
        // whose predictions are all dead, a missing series, and a slot whose current match is past
        // its range.
        js(uid, "a0", "status" to "WAITING")
        js(uid, "a1", "status" to "COMPLETED", "predictionCount" to 3, "alivePredictions" to 0)
        js(uid, "a2", "status" to " upcoming ")
        js(uid, "a3", "status" to "ELIMINATED")
        js(uid, "a4", "status" to "closed")
        js(uid, "a5", "predictionCount" to 3, "alivePredictions" to 0)
        js(uid, "a6", "seriesId" to "gone")
        js(uid, "a7", "predictionCount" to 2, "alivePredictions" to 2)
        pred(uid, "a7", 1, 5, "ELIMINATED")
        pred(uid, "a7", 2, 5, "COMPLETED")
        js(uid, "a8", "currentMatch" to 30)
        // Calls the repository directly so hiding and ordering can be checked without the UI.
        val slots = runBlocking { FirebaseSlotRepository().getMyJoinedSlots() }
        // Expected order is active, upcoming, completed, then waiting; the status is trimmed and
        // uppercased, so " upcoming " becomes UPCOMING.
        assertEquals(listOf("a8" to "ACTIVE", "a2" to "UPCOMING", "a1" to "COMPLETED", "a0" to "WAITING"), slots.map { it.slotId to it.status })
        // currentMatch 30 is expected back as 14, equal to totalMatches.
        assertEquals(listOf(14, 14), slots[0].let { listOf(it.currentMatch, it.totalMatches) })

        // A second user whose only slot is eliminated sees the empty message instead of a list.
        val uid2 = signIn()
        js(uid2, "e", "status" to "ELIMINATED")
        val empty = myMatches().findViewById<TextView>(R.id.tvEmptyMyMatches)
        assertEquals(VISIBLE, empty.visibility)
        assertEquals("You haven't joined any slot yet", empty.text.toString())
    }

    @Test
    fun myMatchesAdapterStatusStylesAndHiding() {
        // The adapter drops eliminated rows whatever their case and padding, and also a waiting
        // slot with zero alive. Locked, completed and waiting rows show VIEW; active, unknown and
        // blank show OPEN. An unknown status is shown raw and a blank one as ACTIVE.
        val ad = MyMatchesAdapter(listOf(slot(1, "ACTIVE"), slot(2, " eliminated "), slot(3, "locked "), slot(4, "COMPLETED"),
            slot(5, "WAITING", 0), slot(6, "WAITING"), slot(7, "paused"), slot(8, ""))) {}
        assertEquals(listOf(listOf("1", "● ACTIVE", "OPEN"), listOf("3", "● LOCKED", "VIEW"), listOf("4", "✓ COMPLETED", "VIEW"),
            listOf("6", "● WAITING", "VIEW"), listOf("7", "paused", "OPEN"), listOf("8", "ACTIVE", "OPEN")),
            (0 until ad.itemCount).map { ad.row(it).texts(R.id.tvSlotNumber, R.id.tvStatus, R.id.tvOpen) })
    }

    @Test
    fun myPredictionsSplitSurvivorsAndJudged() {
        val uid = signIn()
        // For match 5, PENDING and ALIVE rows go to the survivors list and ELIMINATED and
        // COMPLETED rows to the judged list; each list is sorted by prediction number.
        listOf(3 to "ALIVE", 1 to "PENDING", 4 to "COMPLETED", 2 to "ELIMINATED").forEach { pred(uid, "sl", it.first, 5, it.second) }
        // This prediction belongs to match 4, so the screen for match 5 leaves it out.
        pred(uid, "sl", 9, 4, "ALIVE")
        fun open(slot: String) = Robolectric.buildActivity(MyPredictionActivity::class.java,
            Intent(app, MyPredictionActivity::class.java).putExtra("slotId", slot).putExtra("seriesName", "IPL")
                .putExtra("slotNumber", 3).putExtra("currentMatch", 5).putExtra("matchNumber", 5)).setup().get().also { idle() }
        fun Activity.list(id: Int) = findViewById<LinearLayout>(id).let { c ->
            (0 until c.childCount).map { c.getChildAt(it).texts(R.id.tvPredictionNumber, R.id.tvSelectedTeam, R.id.tvPredictionStatus).joinToString(" ") }
        }
        val a = open("sl")
        assertEquals(listOf("IPL", "SLOT 3", "Match 5", "2 ALIVE"), a.window.decorView.texts(R.id.tvSeriesName, R.id.tvSlotNumber, R.id.tvCurrentMatch, R.id.tvSurvivingCount))
        assertEquals(listOf("P1 T1 PENDING", "P3 T3 ALIVE"), a.list(R.id.predictionsContainer))
        assertEquals(listOf("P2 T2 ELIMINATED", "P4 T4 COMPLETED"), a.list(R.id.eliminatedContainer))
        assertEquals(GONE, a.findViewById<View>(R.id.tvWaitingStatus).visibility)
        a.findViewById<View>(R.id.tvBack).performClick()
        assertTrue(a.isFinishing)
        // A slot with no predictions shows the waiting status and hides the eliminated title.
        val none = open("other")
        assertEquals(VISIBLE, none.findViewById<View>(R.id.tvWaitingStatus).visibility)
        assertEquals(GONE, none.findViewById<View>(R.id.tvEliminatedTitle).visibility)
    }

    /**
     * Opens the editor for slot 2, match 6 of 11, with the two team names given as extras.
     */
    private fun picks() = Robolectric.buildActivity(NextMatchPredictionActivity::class.java,
        Intent(app, NextMatchPredictionActivity::class.java).putExtra("slotNumber", 2).putExtra("matchNumber", 6)
            .putExtra("totalMatches", 11).putExtra("teamA", "MI").putExtra("teamB", "CSK")).setup().get()

    @Test
    fun nextMatchPicksReturnCounts() {
        val a = picks()
        val rv = a.findViewById<RecyclerView>(R.id.recyclerPredictions)
        // The editor starts with three empty pick rows; adding one gives 4 of 50.
        assertEquals(3, rv.rows().size)
        a.findViewById<View>(R.id.btnBottomAddPrediction).performClick()
        assertEquals("4 / 50", a.findViewById<TextView>(R.id.tvPredictionCount).text.toString())
        val done = a.findViewById<View>(R.id.btnDone)
        // Rows 2 to 4 pick team A but row 1 has no pick, so Done refuses with a toast and the
        // activity stays open.
        rv.rows().drop(1).forEach { it.findViewById<View>(R.id.btnTeamA).performClick() }
        done.performClick()
        assertEquals("Please select a team for every prediction", lastToast())
        assertFalse(a.isFinishing)
        // Row 1 picks B and row 2 (an A) is removed, leaving three picks: two A and one B, as the
        // result extras check.
        rv.rows()[0].findViewById<View>(R.id.btnTeamB).performClick()
        rv.rows()[1].findViewById<View>(R.id.btnRemovePrediction).performClick()
        done.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        val r = shadowOf(a).resultIntent
        assertEquals(listOf(3, 2, 1, 6, 2), listOf("predictionCount", "teamACount", "teamBCount", "matchNumber", "slotNumber").map { r.getIntExtra(it, -1) })
    }

    @Test
    fun nextMatchPicksStopAtFifty() {
        val a = picks()
        // Three starting rows plus 47 successful taps reach 50; the 48th tap only toasts, and the
        // add card is hidden at the cap.
        repeat(48) { a.findViewById<View>(R.id.btnBottomAddPrediction).performClick() }
        assertEquals("Maximum 50 predictions allowed", lastToast())
        assertEquals("50 / 50", a.findViewById<TextView>(R.id.tvPredictionCount).text.toString())
        assertEquals(GONE, a.findViewById<View>(R.id.cardAddPrediction).visibility)
    }

    @Test
    fun winnersTabsSwitchViews() {
        val a = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        a.setTheme(R.style.Theme_KING11S)
        a.supportFragmentManager.beginTransaction().add(android.R.id.content, WinnersFragment()).commitNow()
        // Visibility of series header, winners list and my-wins view, in that order; the two tabs
        // toggle the first two against the third.
        fun shown() = listOf(R.id.currentSeriesHeader, R.id.winnersListContainer, R.id.myWinsView).map { a.findViewById<View>(it).visibility }
        assertEquals(listOf(VISIBLE, VISIBLE, GONE), shown())
        a.findViewById<View>(R.id.myWinsTab).performClick()
        assertEquals(listOf(GONE, GONE, VISIBLE), shown())
        a.findViewById<View>(R.id.allSeriesTab).performClick()
        assertEquals(listOf(VISIBLE, VISIBLE, GONE), shown())
    }

    @Test
    fun seriesAdapterRowsAndClick() {
        // The first series leaves name, format and away team unset, so it shows the defaults
        // Cricket Series, CRICKET and TBA. A home short name, when present, is shown instead of
        // the full name.
        val s2 = FirebaseSeries(name = "IPL", format = "T20", totalMatches = 4, currentGlobalMatch = 9, remainingMatches = 4,
            homeTeamName = "Mumbai", homeTeamShortName = "MI", awayTeamName = "Chennai")
        var clicked: FirebaseSeries? = null
        val ad = SeriesAdapter(listOf(FirebaseSeries(totalMatches = 10, currentGlobalMatch = 8, homeTeamName = "Mumbai"), s2)) { clicked = it }
        val ids = intArrayOf(R.id.seriesName, R.id.seriesFormat, R.id.matchesLeft, R.id.homeTeamName, R.id.awayTeamName)
        val r0 = ad.row(0)
        val r1 = ad.row(1)
        assertEquals(listOf("Cricket Series", "CRICKET", "3 MATCHES", "Mumbai", "TBA"), r0.texts(*ids))
        assertEquals(listOf("IPL", "T20", "4 MATCHES", "MI", "Chennai"), r1.texts(*ids))
        // Progress is expected as current over total in percent, 8 of 10 giving 80, and 100 when
        // current exceeds total as with 9 of 4.
        assertEquals(listOf(80, 100), listOf(r0, r1).map { it.findViewById<ProgressBar>(R.id.slotProgress).progress })
        r1.findViewById<View>(R.id.joinSlotButton).performClick()
        assertSame(s2, clicked)
    }

    @Test
    fun referralAdapterAndComparators() {
        val ad = ReferralAdapter(mutableListOf(ReferralModel(referredUserName = "Old")))
        // updateData replaces the initial row; a missing name shows as User and a missing status
        // as Joined.
        ad.updateData(listOf(ReferralModel(referredUserName = "Ravi", status = "Deposited"), ReferralModel()))
        val ids = intArrayOf(R.id.historyUserName, R.id.historyDeposit, R.id.historyReward, R.id.historyStatus)
        assertEquals(listOf(listOf("Ravi", "Joined KING11S", "Reward pending", "Deposited"), listOf("User", "Joined KING11S", "Reward pending", "Joined")),
            (0 until ad.itemCount).map { ad.row(it).texts(*ids) })
        // Both comparators sort ascending, by prediction number and by slot number.
        assertEquals(listOf(1, 2, 3), listOf(3, 1, 2).map { SlotPredictionModel("p$it", it, 1, "u") }
            .sortedWith(PredictionsComparator<Any>()).map { it.predictionNumber })
        assertEquals(listOf(1, 2, 3), listOf(2, 3, 1).map { slot(it, "ACTIVE") }.sortedWith(MyJoinedSlotsComparator<Any>()).map { it.slotNumber })
    }
}
