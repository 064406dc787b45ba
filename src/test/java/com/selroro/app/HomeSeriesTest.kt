/*
 * Checks HomeFragment's series list and JoinSeriesActivity's fee tiers through Robolectric. listed
 * writes a 30-match series with the series helper of PlayTestBase, plus its current match starting
 * startIn after now. The tests then read row text, push a live update, let the banner rotate, and
 * check which series the home list keeps and in what order.
 */
package com.selroro.app

import android.content.Intent
import android.os.Looper
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Jobs 3 and 4: the home series list and the entry fee tiers. */
class HomeSeriesTest : PlayTestBase() {
    private val hour = 3_600_000L

    /**
     * The current match is stored as m$current, with matchNumber set to current.
     */
    private fun listed(id: String, current: Long = 1, startIn: Long = hour, vararg f: Pair<String, Any?>) {
        series(id, current, 30, *f)
        put("series/$id/matches/m$current", "matchNumber" to current, "homeName" to "India",
            "awayName" to "Australia", "awayShortName" to "AUS", "startTime" to now + startIn)
    }

    /**
     * Idling after setup lets the Firestore listeners deliver before the list is read.
     */
    private fun home(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    private fun names(a: MainActivity) =
        a.findViewById<RecyclerView>(R.id.seriesContainer).rows().map { it.text(R.id.seriesName) }

    @Test fun homeShowsSeriesLiveRotatesBannersAndOpensJoin() {
        listed("s1", current = 21)
        put("series/s1/matches/m20", "matchNumber" to "20", "homeName" to "England", "awayName" to "Kenya")
        val a = home()
        val list = a.findViewById<RecyclerView>(R.id.seriesContainer)
        val row = list.rows().single()
        // With match 21 of 30 current, the row shows 10 matches left and progress 66.
        assertEquals("10 MATCHES", row.text(R.id.matchesLeft))
        assertEquals("India", row.text(R.id.homeTeamName))
        assertEquals("AUS", row.text(R.id.awayTeamName))
        assertEquals(66, row.findViewById<ProgressBar>(R.id.slotProgress).progress)

        // The row follows the document's change after only an idle, with no reload of the
        // activity.
        ref("series/s1").update("name", "Cup Live")
        idle()
        assertEquals(listOf("Cup Live"), names(a))

        val pager = a.findViewById<ViewPager2>(R.id.homeBannerPager)
        assertEquals(0, pager.currentItem)
        // Eight seconds of looper time advance the banner by one page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
        assertEquals(1, pager.currentItem)

        // Earlier starts are cleared, so nextStarted returns the intent from this click.
        shadowOf(app).clearNextStartedActivities()
        list.rows().single().performClick()
        val next = nextStarted()!!
        assertEquals(JoinSeriesActivity::class.java.name, next.component!!.className)
        assertEquals("s1", next.getStringExtra("seriesId"))
    }

    @Test fun homeFiltersOrdersAndCapsSeries() {
        // Kept series are ordered by next start, soonest first. "edge" at match 21 is kept but
        // "past" at 22 is not. Hidden, blank-named, zero-total, finished, CLOSED and COMPLETED
        // series are dropped.
        listed("late", startIn = 3 * hour)
        listed("soon")
        listed("edge", current = 21, startIn = 2 * hour)
        listed("past", 22)
        listed("hidden", 1, hour, "visible" to false)
        listed("noname", 1, hour, "name" to "  ")
        listed("nototal", 1, hour, "totalMatches" to 0)
        listed("done", 1, hour, "status" to "finished")
        listed("closed", 1, hour, "status" to "CLOSED")
        listed("completed", 1, hour, "status" to "COMPLETED")
        val a = home()
        assertEquals(listOf("Cup soon", "Cup edge", "Cup late"), names(a))

        // Ten more later series push the list to its cap of 12: soon, edge, late and x1 to x9,
        // while the latest one, x10, is left out.
        for (i in 1..10) listed("x$i", startIn = (3 + i) * hour)
        idle()
        val shown = names(a)
        assertEquals(12, shown.size)
        assertEquals(listOf("Cup soon", "Cup edge", "Cup late", "Cup x1"), shown.take(4))
        assertTrue("Cup x10" !in shown)
    }

    @Test fun joinSeriesOffersFiveFeesAndOpensSlots() {
        val intent = Intent(app, JoinSeriesActivity::class.java).putExtra("seriesId", "s1")
        val rows = Robolectric.buildActivity(JoinSeriesActivity::class.java, intent).setup().get()
            .findViewById<RecyclerView>(R.id.recyclerEntryFees).rows()
        assertEquals(listOf(10, 50, 100, 500, 1000).map { "₹$it Entry Fee" }, rows.map { it.text(R.id.tvEntryFee) })
        // Row 2 is the ₹100 tier, which is passed on as entryFee 100.
        rows[2].performClick()
        val next = nextStarted()!!
        assertEquals(SlotActivity::class.java.name, next.component!!.className)
        assertEquals(100, next.getIntExtra("entryFee", 0))
        assertEquals("s1", next.getStringExtra("seriesId"))

        // A blank seriesId gives a toast and finishes the activity.
        val blank = Robolectric.buildActivity(JoinSeriesActivity::class.java, Intent().putExtra("seriesId", " ")).setup().get()
        assertEquals("Series not found", lastToast())
        assertTrue(blank.isFinishing)
    }
}
