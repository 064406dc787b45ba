/*
 * Tests the cricket data layer in three ways. The HTTP client is checked against a local
 * MockWebServer. CricketMatchAdapter is checked by the text of its bound rows.
 * CricketSeriesRepository and CricketFirebaseRepository are checked against Firestore documents
 * written with put. rows binds every match and clicks the first row's join button. done and load
 * pass success and rethrowing failure callbacks and then idle the main looper, so the asynchronous
 * tasks settle before the asserts.
 */
package com.selroro.app

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selroro.app.api.CricketApiClient
import java.net.InetAddress
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 23 (cricket data API, CricketMatchAdapter), 24 (India series for home), 25 (series admin calls). */
class CricketDataTest : AppTest() {

    /**
     * Each row gets a fresh holder, bound directly without layout, and yields six texts in fixed
     * order: status, title, teams, date, type, countdown.
     */
    private fun rows(matches: List<CricketMatch>, onJoin: (CricketMatch) -> Unit = {}): List<List<String>> {
        val adapter = CricketMatchAdapter(matches, onJoin)
        val parent = RecyclerView(app).apply { layoutManager = LinearLayoutManager(app) }
        return matches.indices.map { i ->
            val h = adapter.onCreateViewHolder(parent, 0)
            adapter.onBindViewHolder(h, i)
            // Only row 0's join button is clicked, so onJoin receives the first match.
            if (i == 0) h.joinGameButton.performClick()
            listOf(h.matchStatus, h.matchTitle, h.matchTeams, h.matchDate, h.matchType, h.matchCountdown)
                .map { it.text.toString() }
        }
    }

    /**
     * Locale.US keeps month names and the AM/PM marker the same on any machine.
     */
    private fun format(millis: Long, pattern: String, zone: TimeZone) =
        SimpleDateFormat(pattern, Locale.US).apply { timeZone = zone }.format(millis)
    private fun gmt(millis: Long) = format(millis, "yyyy-MM-dd'T'HH:mm:ss", TimeZone.getTimeZone("GMT"))
    /**
     * The expected on-screen date uses the default time zone, so the expectation holds in any zone
     * the tests run in.
     */
    private fun show(millis: Long) = format(millis, "dd MMM yyyy • hh:mm a", TimeZone.getDefault())

    @Test
    fun apiMatchesAndSeriesAreFetchedAndShown() {
        val server = MockWebServer()
        // Binds to loopback on port 0, which picks a free port; the base URL is set as a system
        // property before CricketApiClient.service is first used.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        System.setProperty("cricket.api.baseUrl", server.url("/").toString())
        // 90_061_000 ms is 1 day + 1 h + 1 min + 1 s; the extra 30 s keeps the countdown at "01d :
        // 01h : 01m" while the test runs.
        val start = System.currentTimeMillis() + 90_061_000 + 30_000
        // Responses are served in enqueue order, matching the call order below: matches, then
        // series.
        server.enqueue(MockResponse().setBody("""{"status":"success","data":[{"id":"m1","name":"IND v AUS, 1st T20",
            "matchType":"t20","status":"Match not started","dateTimeGMT":"${gmt(start)}","teams":["India","Australia"]}]}"""))
        server.enqueue(MockResponse().setBody("""{"data":[{"id":"s1","name":"Border Cup","matches":5,"t20":3}]}"""))
        try {
            val matches = runBlocking { CricketApiClient.service.getMatches("Bearer k1") }
            val series = runBlocking { CricketApiClient.service.getSeries("Bearer k2") }
            // takeRequest returns requests in arrival order, so each path is paired with its own
            // bearer header.
            listOf("/v1/cricket/matches" to "Bearer k1", "/v1/cricket/series" to "Bearer k2").forEach { (path, auth) ->
                val request = server.takeRequest()
                assertEquals(path, request.path)
                assertEquals(auth, request.getHeader("Authorization"))
            }
            assertEquals("success", matches.status)
            assertEquals(listOf("India", "Australia"), matches.data!![0].teams)
            assertEquals(CricketSeriesApi(id = "s1", name = "Border Cup", matches = 5, t20 = 3), series.data!!.single())

            var joined: CricketMatch? = null
            // "t20" shows as "T20", and the teams are joined by "  VS  " with two spaces each
            // side.
            assertEquals(listOf(listOf("UPCOMING", "IND v AUS, 1st T20", "India  VS  Australia",
                show(start), "T20", "01d : 01h : 01m")),
                rows(matches.data!!) { joined = it })
            assertEquals(matches.data!![0], joined)
        } finally {
            server.shutdown()
        }
    }

    @Test
    fun matchRowsMapStatusAndFallBackForMissingValues() {
        val past = System.currentTimeMillis() - 86_400_000
        val info = listOf(TeamInfo(name = " Kenya "), TeamInfo(name = "Oman"))
        // Per the asserts: a blank name is built from the teams, a blank team is filled from
        // teamInfo and trimmed, dateTimeGMT wins over date, a blank type becomes "CRICKET", and a
        // past start shows "STARTED".
        val r = rows(listOf(
            CricketMatch(status = "Live - won toss", name = " ", teams = listOf("A", " "), teamInfo = info,
                matchType = " odi ", dateTimeGMT = gmt(past), date = "2001-01-01"),
            CricketMatch(status = "India won by 5 runs", teams = listOf("A", "B"), matchType = " "),
            CricketMatch(status = "Match Completed", teamInfo = info, date = "bad"),
            CricketMatch(status = "FINISHED", date = "2030-01-02"),
            CricketMatch(status = "Toss delayed")))
        assertEquals(listOf("LIVE", "A vs Oman", "A  VS  Oman", show(past), "ODI", "STARTED"), r[0])
        // "won" maps to COMPLETED; with no date the row shows "Date unavailable" and a dashed
        // countdown.
        assertEquals(listOf("COMPLETED", "A vs B", "A  VS  B", "Date unavailable", "CRICKET", "--d : --h : --m"), r[1])
        // The unparseable date "bad" gives "Date unavailable"; " Kenya " from teamInfo is trimmed;
        // only the first four fields are checked.
        assertEquals(listOf("COMPLETED", "Kenya vs Oman", "Kenya  VS  Oman", "Date unavailable"), r[2].take(4))
        // 1_893_542_400_000 is 2030-01-02 00:00 UTC, so the date-only string is read as midnight
        // UTC; the countdown stays dashed.
        assertEquals(listOf("COMPLETED", "Team 1 vs Team 2", "Team 1  VS  Team 2", show(1_893_542_400_000),
            "CRICKET", "--d : --h : --m"), r[3])
        // A status with no live or finished wording falls back to UPCOMING.
        assertEquals("UPCOMING", r[4][0])
    }

    /**
     * Match u$it starts (upcoming - it) hours ahead, so the last index is soonest (u9 of 10 starts
     * in one hour). Match p$i started i + 1 hours ago with the given status, which may be null.
     */
    private fun matches(series: String, upcoming: Int, vararg past: String?) {
        val now = System.currentTimeMillis()
        repeat(upcoming) {
            put("series/$series/matches/u$it", "startTime" to now + (upcoming - it) * 3_600_000L, "homeName" to "H$it", "awayName" to "W$it")
        }
        past.forEachIndexed { i, status -> put("series/$series/matches/p$i", "startTime" to now - (i + 1) * 3_600_000L, "status" to status) }
    }

    private fun home() = runBlocking { CricketSeriesRepository.getSeriesForHome() }

    @Test
    fun indiaSeriesForHomeCarriesCountsAndNextMatch() {
        put("series/s1", "visible" to true, "country" to "India", "name" to "IPL", "totalMatches" to 74, "priority" to 2)
        matches("s1", 10, "COMPLETED", "FINISHED")
        // 10 upcoming plus 2 past gives 12 counted matches, while the stored totalMatches of 74
        // stays on series. COMPLETED and FINISHED both count as completed, leaving 10 remaining,
        // and u9 is next.
        val h = home().single()
        assertEquals(listOf("s1", "IPL", 74), listOf(h.series.id, h.series.name, h.series.totalMatches))
        assertEquals(listOf(12, 2, 10, 2), listOf(h.totalMatches, h.completedMatches, h.remainingMatches, h.priority))
        assertEquals(listOf("u9", "H9", "W9"), h.nextMatch!!.run { listOf(id, homeName, awayName) })
    }

    @Test
    fun seriesForHomeFiltersCountsAndOrders() {
        fun series(id: String, country: String, upcoming: Int, vararg past: String?, visible: Boolean = true, priority: Int? = null) {
            // The asserts read series.id as the uppercased seriesId field, for example "B".
            put("series/$id", "visible" to visible, "country" to country, "priority" to priority, "seriesId" to id.uppercase())
            matches(id, upcoming, *past)
        }
        // Series a has 14 match documents but reports 13 total, 2 completed and 11 remaining.
        series("a", "india", 9, "LIVE", "COMPLETED", "ABANDONED", null, priority = 1)
        put("series/a/matches/x", "status" to "UPCOMING")
        series("b", "India", 10, priority = 5)
        series("c", "India", 9, "COMPLETED", priority = 9)
        put("series/c/matches/x", "status" to "UPCOMING")
        series("d", "Australia", 10, priority = 9)
        series("e", "India", 10, visible = false, priority = 9)
        series("f", "India", 10)
        val list = home()
        // Only India series that are visible survive, matched regardless of case ("india" is
        // kept). c, d and e are dropped. The rest are ordered by priority, highest first, and a
        // missing priority is read as 0.
        assertEquals(listOf("B" to 5, "A" to 1, "F" to 0), list.map { it.series.id to it.priority })
        assertEquals(listOf(13, 2, 11), list[1].run { listOf(totalMatches, completedMatches, remainingMatches) })
    }

    /**
     * ok runs only on success; the failure callback rethrows, so a failure surfaces when the
     * looper idles.
     */
    private fun done(call: (() -> Unit, (Exception) -> Unit) -> Unit) {
        var ok = false
        call({ ok = true }) { throw it }
        idle()
        assertTrue(ok)
    }

    /**
     * result!! fails the test if the success callback never ran.
     */
    private fun <T> load(call: ((T) -> Unit, (Exception) -> Unit) -> Unit): T {
        var result: T? = null
        call({ result = it }) { throw it }
        idle()
        return result!!
    }

    private val repo = CricketFirebaseRepository()

    @Test
    fun seriesAreSavedAndVisibleOnesLoadedByPriority() {
        // With no id the series gets a generated document id, which is also written into its "id"
        // field.
        done { ok, err -> repo.saveSeries(FirebaseSeries(name = "New", totalMatches = 20), ok, err) }
        done { ok, err -> repo.saveSeries(FirebaseSeries(id = "s2", name = "Hidden", visible = false), ok, err) }
        val newId = db.collection("series").get().result.documents.map { it.id }.single { it != "s2" }
        assertEquals(newId, doc("series/$newId")!!["id"])
        assertEquals("Hidden", doc("series/s2")!!["name"])
        ref("series/$newId").update("priority", 4)
        ref("series/s2").update("priority", 99)
        // s3 stores "id" as "old", yet loads as "s3", so the loaded id comes from the document.
        // Hidden s2 is excluded despite its priority of 99.
        put("series/s3", "id" to "old", "name" to "Top", "visible" to true, "priority" to 9)
        val loaded = load { ok, err -> repo.loadVisibleSeries(ok, err) }
        assertEquals(listOf("s3" to "Top", newId to "New"), loaded.map { it.id to it.name })
        assertEquals(20, loaded[1].totalMatches)
    }

    @Test
    fun matchesSlotsJoinsAndPredictionsAreSavedAndLoaded() {
        // Matches go to the top-level "matches" collection. Loading s1 returns them by
        // matchNumber, so m1 (1) comes before the generated one (2), and m9 of s2 is left out.
        done { ok, err -> repo.saveMatch(FirebaseMatch(seriesId = "s1", matchNumber = 2, homeName = "B"), ok, err) }
        done { ok, err -> repo.saveMatch(FirebaseMatch(id = "m1", seriesId = "s1", matchNumber = 1, homeName = "A"), ok, err) }
        done { ok, err -> repo.saveMatch(FirebaseMatch(id = "m9", seriesId = "s2"), ok, err) }
        val ms = load { ok, err -> repo.loadSeriesMatches("s1", ok, err) }
        assertEquals(listOf("m1" to "A", ms[1].id to "B"), ms.map { it.id to it.homeName })
        assertEquals(ms[1].id, doc("matches/${ms[1].id}")!!["id"])

        done { ok, err -> repo.saveSlot(FirebaseSlot(seriesId = "s1", entryFee = 50), ok, err) }
        val slotId = db.collection("slots").get().result.documents.single().id
        // Firestore hands the integer fee back as Long, hence 50L.
        assertEquals(mapOf("id" to slotId, "fee" to 50L), doc("slots/$slotId")!!.let { mapOf("id" to it["id"], "fee" to it["entryFee"]) })
        val slot = FirebaseSlot(id = "slot1", seriesId = "s1")
        done { ok, err -> repo.saveSlot(slot, ok, err) }
        assertEquals("s1", doc("slots/slot1")!!["seriesId"])

        val before = System.currentTimeMillis()
        // joinSlot writes one userSlots document with status ACTIVE and joinedAt between the two
        // clock readings.
        done { ok, err -> repo.joinSlot("u1", slot, ok, err) }
        val join = db.collection("userSlots").get().result.documents.single()
        assertEquals(listOf(join.id, "u1", "slot1", "s1", "ACTIVE"), listOf("id", "userId", "slotId", "seriesId", "status").map { join.get(it) })
        assertTrue(join.getLong("joinedAt")!! in before..System.currentTimeMillis())

        val p = FirebasePrediction(id = "p", userId = "u1", slotId = "slot1", selectedTeam = "A", createdAt = 2)
        // p is saved twice, and each save gets a new id. The other user's and other slot's copies
        // are filtered out. The three left come back by createdAt ascending: B (1), then A, A (2).
        listOf(p, p, p.copy(selectedTeam = "B", createdAt = 1), p.copy(userId = "u2", createdAt = 0), p.copy(slotId = "slot2", createdAt = 0))
            .forEach { done { ok, err -> repo.createPrediction(it, ok, err) } }
        val mine = load { ok, err -> repo.loadUserPredictions("u1", "slot1", ok, err) }
        assertEquals(listOf("B", "A", "A"), mine.map { it.selectedTeam })
        assertEquals(3, mine.map { it.id }.filter { it != "p" }.toSet().size)
    }
}
