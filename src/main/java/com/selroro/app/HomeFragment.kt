/*
 * Shows the home screen: a banner pager that advances on its own and a vertical list of cricket
 * series read live from the Firestore "series" collection. onViewCreated binds the views, then
 * runs banner setup, list setup and the Firestore listener in that order, since the later steps
 * use the bound views and adapter. Each snapshot fans out through loadAllSeries to one
 * loadOneSeries call per document. Each call reads that series' "matches" subcollection
 * asynchronously and reports back a CricketSeries or null. Once every document has reported,
 * showFinalSeries trims and orders the results for the adapter, while seriesLoadGeneration
 * discards results from superseded snapshots.
 */
package com.selroro.app

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class HomeFragment : Fragment() {

    private lateinit var firestore: FirebaseFirestore

    private lateinit var homeBannerPager: ViewPager2
    private lateinit var seriesAdapter: CricketSeriesAdapter
    private lateinit var seriesRecyclerView: RecyclerView

    /**
     * Bound to the main looper so the posted banner step runs on the UI thread and may touch the
     * pager directly.
     */
    private val bannerHandler = Handler(Looper.getMainLooper())
    /**
     * Held so the live query can be detached in onDestroyView, and before a new one is attached in
     * loadFirebaseSeries.
     */
    private var seriesListenerRegistration: ListenerRegistration? = null
    // Bumped on every snapshot, so a batch of match queries from an older snapshot is not shown.
    private var seriesLoadGeneration = 0

    /**
     * Advances the banner by one page and re-posts itself after 8000 ms while the pager has more
     * than one item; with one or zero items it stops rescheduling.
     */
    private val bannerRunnable = object : Runnable {
        override fun run() {
            // Guards against a post that fires after the fragment is detached or before the pager
            // is bound.
            if (!isAdded || !::homeBannerPager.isInitialized) return

            val adapter = homeBannerPager.adapter ?: return
            val totalItems = adapter.itemCount

            if (totalItems > 1) {
                // The modulo wraps the last page back to the first: with three banners, position 2
                // goes to (2 + 1) % 3 = 0.
                val nextItem = (homeBannerPager.currentItem + 1) % totalItems
                homeBannerPager.setCurrentItem(nextItem, true)
                bannerHandler.postDelayed(this, 8000L)
            }
        }
    }

    /**
     * Any page change, including a manual swipe, cancels the pending step and restarts the full
     * 8000 ms wait, so a swipe is not followed at once by an automatic move.
     */
    private val bannerCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            bannerHandler.removeCallbacks(bannerRunnable)
            if (isAdded) bannerHandler.postDelayed(bannerRunnable, 8000L)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.activity_home, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        firestore = FirebaseFirestore.getInstance()
        homeBannerPager = view.findViewById(R.id.homeBannerPager)
        seriesRecyclerView = view.findViewById(R.id.seriesContainer)

        // setupSeriesRecyclerView must run before loadFirebaseSeries, because showSeries only
        // pushes data once seriesAdapter is initialized.
        setupBanners()
        setupSeriesRecyclerView()
        loadFirebaseSeries()
    }

    private fun setupBanners() {
        val banners = listOf(
            R.drawable.home_banner,
            R.drawable.home_banner1,
            R.drawable.home_banner2
        )

        homeBannerPager.adapter = BannerAdapter(banners)
        homeBannerPager.registerOnPageChangeCallback(bannerCallback)

        // Removing first keeps this call from stacking a second pending post on the same Handler
        // when the view is recreated.
        bannerHandler.removeCallbacks(bannerRunnable)
        bannerHandler.postDelayed(bannerRunnable, 8000L)
    }

    private fun setupSeriesRecyclerView() {
        // The click handler refuses a series whose canJoin is false with a toast; otherwise it
        // opens JoinSeriesActivity with the series document id under the "seriesId" extra.
        seriesAdapter = CricketSeriesAdapter(emptyList()) { series ->
            if (!series.canJoin) {
                Toast.makeText(requireContext(), "JOIN CLOSED", Toast.LENGTH_SHORT).show()
                return@CricketSeriesAdapter
            }

            Log.d(TAG, "SERIES CLICKED = ${series.name}")
            Log.d(TAG, "SERIES ID = ${series.id}")

            val intent = Intent(requireContext(), JoinSeriesActivity::class.java)
            intent.putExtra("seriesId", series.id)
            startActivity(intent)
        }

        seriesRecyclerView.layoutManager =
            LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)

        seriesRecyclerView.adapter = seriesAdapter
        seriesRecyclerView.isNestedScrollingEnabled = false
        seriesRecyclerView.setHasFixedSize(false)
        seriesRecyclerView.overScrollMode = View.OVER_SCROLL_NEVER
    }

    private fun loadFirebaseSeries() {
        Log.d(TAG, "Loading Firebase series...")

        // Detaching an earlier registration stops two listeners from feeding the same list when
        // this method runs again.
        seriesListenerRegistration?.remove()

        seriesListenerRegistration = firestore.collection("series")
            .whereEqualTo("visible", true)
            .addSnapshotListener { snapshot, error ->
                if (!isAdded) return@addSnapshotListener
                // The counter is raised before any early return, so an error or empty snapshot
                // also invalidates loads still running from an earlier snapshot.
                seriesLoadGeneration++

                if (error != null) {
                    // On an error, a null snapshot or an empty result the list is cleared rather
                    // than left showing earlier data.
                    Log.e(TAG, "Firebase error", error)
                    showSeries(emptyList())
                    return@addSnapshotListener
                }

                if (snapshot == null) {
                    showSeries(emptyList())
                    return@addSnapshotListener
                }

                if (snapshot.documents.isEmpty()) {
                    Log.d(TAG, "No visible series")
                    showSeries(emptyList())
                    return@addSnapshotListener
                }

                loadAllSeries(snapshot.documents)
            }
    }

    /**
     * Shows the list only after every document has called back; a document that reports null
     * counts as done but adds nothing. Example: three documents where one has no name give
     * doneCount 3 and a list of two.
     */
    private fun loadAllSeries(documents: List<DocumentSnapshot>) {
        if (!isAdded) return

        // The generation is captured now; a callback that finds seriesLoadGeneration changed
        // returns before counting, so an older batch never reaches showFinalSeries.
        val generation = seriesLoadGeneration
        val finalList = mutableListOf<CricketSeries>()
        var doneCount = 0
        val totalCount = documents.size

        documents.forEach { document ->
            loadOneSeries(document) { series ->
                if (!isAdded || generation != seriesLoadGeneration) return@loadOneSeries

                if (series != null) finalList.add(series)

                doneCount++

                if (doneCount >= totalCount) {
                    showFinalSeries(finalList)
                }
            }
        }
    }

    /**
     * The hide checks run synchronously and call back null at once; only a series that passes them
     * waits on the asynchronous match read.
     */
    private fun loadOneSeries(
        document: DocumentSnapshot,
        callback: (CricketSeries?) -> Unit
    ) {
        val id = document.id
        // A missing or blank name hides the series; names that remain are trimmed of surrounding
        // whitespace.
        val name = document.getString("name")?.trim()?.takeIf { it.isNotEmpty() } ?: run {
            callback(null)
            return
        }
        // Format and status are upper-cased with Locale.US so the comparisons below do not depend
        // on the device locale; a missing format shows as "CRICKET".
        val format = document.getString("format")?.uppercase(Locale.US) ?: "CRICKET"

        val totalMatches = document.getLong("totalMatches")?.toInt() ?: 0
        if (totalMatches <= 0) {
            Log.d(TAG, "Skipping $name: totalMatches missing")
            callback(null)
            return
        }

        // A missing currentGlobalMatch counts as match 1, so nothing is treated as played.
        val currentGlobalMatch = document.getLong("currentGlobalMatch")?.toInt() ?: 1
        // Example: totalMatches 20 and currentGlobalMatch 5 give 20 - 5 + 1 = 16 remaining; a
        // current match past the total is clamped to 0.
        val remainingMatches = (totalMatches - currentGlobalMatch + 1).coerceAtLeast(0)
        // Joining stays open while the current match is at most totalMatches - 9: with 20 matches,
        // match 11 still allows it and match 12 does not.
        val canJoin = currentGlobalMatch <= totalMatches - 9
        val status = document.getString("status")?.uppercase(Locale.US) ?: "ACTIVE"

        // Because status is upper-cased first, "finished", "Completed" and "closed" also hide the
        // series; a missing status counts as "ACTIVE" and passes.
        when (status) {
            "FINISHED", "COMPLETED", "CLOSED" -> {
                callback(null)
                return
            }
        }

        // Series past the join cutoff are not listed.
        if (!canJoin) {
            Log.d(TAG, "HIDE $name | current=$currentGlobalMatch | remaining=$remainingMatches")
            callback(null)
            return
        }

        // Season bounds are read as epoch milliseconds, with 0 for a missing or unsupported value,
        // which formatSeriesDate later shows as an empty string.
        val seasonStart = getLongValue(document, "startTime")
        val seasonEnd = getLongValue(document, "endTime")

        document.reference.collection("matches")
            .get()
            .addOnSuccessListener { matchesSnap ->
                if (!isAdded) return@addOnSuccessListener

                // Matches without a numeric matchNumber sort last through Int.MAX_VALUE. distinctBy
                // keeps the first document seen for each id.
                val matches = matchesSnap.documents
                    .map { createFirebaseMatch(it) }
                    .distinctBy { it.id }
                    .sortedBy { match ->
                        getMatchNumber(match.id, matchesSnap)
                    }

                // The current match is found by its matchNumber field, not by its position in the
                // sorted list. A match missing that field, or holding it as text, never matches.
                val currentDoc = matchesSnap.documents.firstOrNull { doc ->
                    ((doc.get("matchNumber") as? Number)?.toInt() ?: 0) == currentGlobalMatch
                }
                // When no match document carries the current number, nextMatch and nextMatchTime
                // stay null.
                val currentMatch = currentDoc?.let {
                    createFirebaseMatch(it)
                }

                val currentMatchDisplay = currentMatch?.let {
                    // kickoffUtc carries the start time as epoch milliseconds in decimal text, or
                    // null when no start time could be parsed.
                    CricketMatchDisplay(
                        id = it.id,
                        homeName = it.homeName,
                        awayName = it.awayName,
                        homeShortName = it.homeShortName,
                        awayShortName = it.awayShortName,
                        homeLogo = it.homeLogo,
                        awayLogo = it.awayLogo,
                        kickoffUtc = if (it.startTime > 0L) it.startTime.toString() else null,
                        status = it.status
                    )
                }

                // Matches before the current one count as played, clamped to 0..totalMatches;
                // current match 5 gives 4 played.
                val completedMatches = (currentGlobalMatch - 1).coerceIn(0, totalMatches)

                val seasonStartDisplay = formatSeriesDate(seasonStart)
                val seasonEndDisplay = formatSeriesDate(seasonEnd)

                // The next match time is fixed-width UTC text, so showFinalSeries can order series
                // by plain string comparison and get time order.
                val nextMatchTime = currentMatch?.startTime?.takeIf { it > 0L }?.let { Date(it) }?.let { formatAsUtc(it) }

                val series = CricketSeries(
                    id = id,
                    name = name,
                    startDate = seasonStartDisplay,
                    endDate = seasonEndDisplay,
                    format = format,
                    totalMatches = totalMatches,
                    playedMatches = completedMatches,
                    remainingMatches = remainingMatches,
                    nextMatchTime = nextMatchTime,
                    nextMatch = currentMatchDisplay,
                    canJoin = canJoin
                )

                Log.d(
                    TAG,
                    "SHOW $name | currentMatch=$currentGlobalMatch | remaining=$remainingMatches | canJoin=$canJoin"
                )

                callback(series)
            }
            .addOnFailureListener { e ->
                Log.e(TAG, "Could not load matches", e)
                // A failed match read hides this series but still counts toward the total in
                // loadAllSeries, so the rest of the list is still shown.
                callback(null)
            }
    }

    /**
     * Looks up a document's matchNumber by id; a missing document, a missing field or a
     * non-numeric value yields Int.MAX_VALUE.
     */
    private fun getMatchNumber(
        documentId: String,
        snapshot: QuerySnapshot
    ): Int {
        return snapshot.documents
            .firstOrNull { it.id == documentId }
            ?.let { it.get("matchNumber") as? Number }
            ?.toInt()
            ?: Int.MAX_VALUE
    }

    /**
     * Each team field tries several field names in order and takes the first present as a string.
     * Names fall back to "TBA", short names to the full name, and logos to an empty string.
     */
    private fun createFirebaseMatch(doc: DocumentSnapshot): FirebaseMatch {
        val homeName = doc.getString("homeName")
            ?: doc.getString("home")
            ?: doc.getString("t1")
            ?: "TBA"

        val awayName = doc.getString("awayName")
            ?: doc.getString("away")
            ?: doc.getString("t2")
            ?: "TBA"

        val homeShort = doc.getString("homeShortName")
            ?: doc.getString("homeShort")
            ?: doc.getString("t1short")
            ?: homeName

        val awayShort = doc.getString("awayShortName")
            ?: doc.getString("awayShort")
            ?: doc.getString("t2short")
            ?: awayName

        val homeLogo = doc.getString("homeLogo")
            ?: doc.getString("homeImage")
            ?: doc.getString("t1img")
            ?: ""

        val awayLogo = doc.getString("awayLogo")
            ?: doc.getString("awayImage")
            ?: doc.getString("t2img")
            ?: ""

        // A match without a status counts as "UPCOMING".
        val status = doc.getString("status")?.uppercase(Locale.US) ?: "UPCOMING"

        val startTimeValue = getDateValue(
            doc,
            "startTime",
            "kickoffUtc",
            "kickoff_utc",
            "dateTimeGMT"
        )

        // The start time passes through a text form first, so Timestamp, Date, numeric and string
        // fields all end as epoch milliseconds, with 0 when none parse.
        val startTime = parseDateMillis(startTimeValue) ?: 0L

        return FirebaseMatch(
            id = doc.id,
            homeName = homeName,
            homeShortName = homeShort,
            homeLogo = homeLogo,
            awayName = awayName,
            awayShortName = awayShort,
            awayLogo = awayLogo,
            startTime = startTime,
            status = status,
            winner = doc.getString("winner") ?: ""
        )
    }

    private fun showFinalSeries(list: List<CricketSeries>) {
        if (!isAdded) return

        // Duplicate ids keep their first occurrence. A series with no next match time sorts first
        // because null becomes "", and only the first MAX_SERIES (12) are kept.
        val finalList = list
            .distinctBy { it.id }
            .sortedBy { it.nextMatchTime ?: "" }
            .take(MAX_SERIES)

        showSeries(finalList)
    }

    /**
     * Skips the update when the fragment is detached or the adapter is not yet built, so early or
     * late listener calls are dropped instead of failing.
     */
    private fun showSeries(list: List<CricketSeries>) {
        if (!isAdded) return

        if (::seriesAdapter.isInitialized) {
            seriesAdapter.updateSeries(list)
            Log.d(TAG, "Showing ${list.size} series")
        }
    }

    /**
     * Returns the first listed field that holds a usable value. Timestamp, Date and numbers become
     * UTC text through formatAsUtc, and non-blank strings are returned unchanged. Blank strings
     * and other types move on to the next field.
     */
    private fun getDateValue(
        doc: DocumentSnapshot,
        vararg fields: String
    ): String? {
        for (field in fields) {
            val value = doc.get(field) ?: continue

            // Numbers are read as epoch milliseconds; a Double is truncated toward zero by toLong.
            return when (value) {
                is Timestamp -> formatAsUtc(value.toDate())
                is Date -> formatAsUtc(value)
                is Long -> formatAsUtc(Date(value))
                is Double -> formatAsUtc(Date(value.toLong()))
                is Number -> formatAsUtc(Date(value.toLong()))
                is String -> {
                    if (value.isNotBlank()) value else continue
                }
                else -> continue
            }
        }

        return null
    }

    /**
     * Reads a field as epoch milliseconds from any number, Timestamp or Date, truncating
     * fractional numbers; null and other types give 0.
     */
    private fun getLongValue(
        doc: DocumentSnapshot,
        field: String
    ): Long {
        return when (val value = doc.get(field)) {
            null -> 0L
            is Long -> value
            is Int -> value.toLong()
            is Double -> value.toLong()
            is Number -> value.toLong()
            is Timestamp -> value.toDate().time
            is Date -> value.time
            else -> 0L
        }
    }

    /**
     * A new formatter is built on each call, so no SimpleDateFormat instance is shared between
     * calls.
     */
    private fun formatAsUtc(date: Date): String {
        return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(date)
    }

    /**
     * Non-positive values give an empty string. The day is taken in the device's default time
     * zone, unlike the UTC formatting used for match times.
     */
    private fun formatSeriesDate(
        value: Long
    ): String {
        if (value <= 0L) return ""

        return try {
            SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
                timeZone = TimeZone.getDefault()
            }.format(Date(value))
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * A string of digits is taken as epoch milliseconds as is. Other text is tried against each
     * pattern in order, strictly and in UTC, and the first pattern that parses wins; text that no
     * pattern accepts gives null.
     */
    private fun parseDateMillis(
        value: String?
    ): Long? {
        if (value.isNullOrBlank()) return null

        value.toLongOrNull()?.let { return it }

        val formats = listOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd"
        )

        // Patterns run from most to least specific. Since parse reads from the start of the text
        // and may leave a tail unread, a shorter pattern can still accept longer text that an
        // earlier pattern rejected.
        for (format in formats) {
            try {
                val date = SimpleDateFormat(format, Locale.US).apply {
                    // Non-lenient parsing rejects out-of-range fields such as month 13 instead of
                    // rolling them into the next year.
                    isLenient = false
                    timeZone = TimeZone.getTimeZone("UTC")
                }.parse(value)

                if (date != null) return date.time
            } catch (_: Exception) {
            }
        }

        return null
    }

    /**
     * Restarts the banner timer on return to the screen; the isInitialized check skips this when
     * no view has been bound yet.
     */
    override fun onResume() {
        super.onResume()

        if (::homeBannerPager.isInitialized) {
            bannerHandler.removeCallbacks(bannerRunnable)
            bannerHandler.postDelayed(bannerRunnable, 8000L)
        }
    }

    /**
     * Cancelling here stops banner moves while the fragment is not in the foreground.
     */
    override fun onPause() {
        bannerHandler.removeCallbacks(bannerRunnable)
        super.onPause()
    }

    /**
     * Stops the banner timer and detaches the Firestore listener so no snapshot arrives for a
     * destroyed view. The registration is cleared so a later loadFirebaseSeries starts without
     * one.
     */
    override fun onDestroyView() {
        bannerHandler.removeCallbacks(bannerRunnable)

        seriesListenerRegistration?.remove()
        seriesListenerRegistration = null

        if (::homeBannerPager.isInitialized) {
            try {
                homeBannerPager.unregisterOnPageChangeCallback(bannerCallback)
            } catch (_: Exception) {
            }
        }

        super.onDestroyView()
    }

    companion object {
        private const val TAG = "KING11S_HOME"
        /**
         * Caps how many series showFinalSeries passes to the adapter.
         */
        private const val MAX_SERIES = 12
        private const val SLOT_MATCH_COUNT = 10
    }
}
