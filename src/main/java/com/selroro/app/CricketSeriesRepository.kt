/*
 * Builds the home-screen series list from Firestore. It fetches visible series, keeps those whose
 * country is India in any letter case, and loads each one's matches subcollection with a further
 * awaited query. Matches are sorted by start time and classed as completed or upcoming against one
 * timestamp taken before the loop. Series with fewer than ten upcoming matches are dropped, and
 * the rest are returned highest priority first.
 */
package com.selroro.app

import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

object CricketSeriesRepository {

    private val db = FirebaseFirestore.getInstance()

    /**
     * Suspends for one series query plus one matches query per kept Indian series, so it must run
     * in a coroutine.
     */
    suspend fun getSeriesForHome(): List<SeriesHomeData> {

        val snapshot = db.collection("series")
            .whereEqualTo("visible", true)
            .get()
            .await()

        val homeList = mutableListOf<SeriesHomeData>()
        val now = System.currentTimeMillis()

        for (seriesDoc in snapshot.documents) {

            val country = seriesDoc.getString("country") ?: ""
            // A missing priority becomes 0, which places that series after any with a positive
            // priority.
            val priority = seriesDoc.getLong("priority")?.toInt() ?: 0

            // Only India
            if (!country.equals("India", true)) continue

            val series = FirebaseSeries(
                id = seriesDoc.getString("seriesId") ?: seriesDoc.id,
                name = seriesDoc.getString("name") ?: "",
                format = seriesDoc.getString("format") ?: "",
                startTime = seriesDoc.getLong("startTime") ?: 0L,
                endTime = seriesDoc.getLong("endTime") ?: 0L,
                totalMatches = seriesDoc.getLong("totalMatches")?.toInt() ?: 0,
                currentGlobalMatch = seriesDoc.getLong("currentGlobalMatch")?.toInt() ?: 1,
                remainingMatches = seriesDoc.getLong("remainingMatches")?.toInt() ?: 0,
                status = seriesDoc.getString("status") ?: "ACTIVE",
                visible = seriesDoc.getBoolean("visible") ?: true,
                currentMatchOrZero = seriesDoc.getLong("currentGlobalMatch")?.toInt() ?: 0
            )

            // Rechecks a field the query already matched on; a null visible would count as true
            // here.
            if (!series.visible) continue

            val matchesSnap = db.collection("series")
                .document(seriesDoc.id)
                .collection("matches")
                .get()
                .await()

            // Matches with no startTime are skipped, so they count toward no total.
            val matches = matchesSnap.documents.mapNotNull { m ->

                val matchTime = m.getLong("startTime") ?: return@mapNotNull null

                FirebaseMatch(
                    id = m.id,
                    homeName = m.getString("homeName") ?: "",
                    homeShortName = m.getString("homeShortName") ?: "",
                    homeLogo = m.getString("homeLogo") ?: "",
                    awayName = m.getString("awayName") ?: "",
                    awayShortName = m.getString("awayShortName") ?: "",
                    awayLogo = m.getString("awayLogo") ?: "",
                    startTime = matchTime,
                    status = m.getString("status") ?: "UPCOMING",
                    winner = m.getString("winner") ?: ""
                )
            }.sortedBy { it.startTime }

            if (matches.isEmpty()) continue

            // COUNTING

            val completedMatches = matches.count {

                // Completed means marked COMPLETED, or already started with any status besides
                // LIVE or UPCOMING, for example a past match whose status is FINISHED.
                it.status.equals("COMPLETED", true) ||
                        (it.startTime > 0 &&
                                it.startTime <= now &&
                                !it.status.equals("LIVE", true) &&
                                !it.status.equals("UPCOMING", true))
            }

            val upcomingMatches = matches.filter {

                // LIVE and UPCOMING matches count regardless of time, and so does any future
                // match, so one match can be counted both here and as completed.
                it.status.equals("UPCOMING", true) ||
                        it.status.equals("LIVE", true) ||
                        it.startTime > now
            }

            // This size, not the document's remainingMatches field, becomes the reported
            // remainingMatches.
            val upcomingCount = upcomingMatches.size

            // FILTER CONDITION
            if (upcomingCount < 10) continue

            // FIRST UPCOMING MATCH
            val firstUpcomingMatch = upcomingMatches.firstOrNull()

            // Because matches are sorted by startTime, nextMatch is the earliest qualifying one,
            // which can be a LIVE match.
            homeList.add(
                SeriesHomeData(
                    series = series,
                    totalMatches = matches.size,
                    completedMatches = completedMatches,
                    remainingMatches = upcomingCount,
                    nextMatch = firstUpcomingMatch,
                    priority = priority
                )
            )
        }

        // PRIORITY ORDER
        return homeList.sortedByDescending { it.priority }
    }
}
