/*
 * Reads and writes a Firestore-backed slot prediction game for the signed-in user, covering
 * series, matches, ten-match slots and per-match team picks. joinSlot creates a slot document plus
 * two per-user records in one batch: slots/{slotId}/participants/{uid} and
 * users/{uid}/joinedSlots/{slotId}. savePredictions must run after that, because it refuses any
 * slot without a joinedSlots document; it then takes the slot's window, current match and counts
 * from that document, checks the match's teams, winner and status, and writes each pick into both
 * predictions subcollections. getPredictions and getMyJoinedSlots read from the joinedSlots side,
 * while getParticipantSummary reads the participant side. The only shared state is the two SDK
 * handles; the signed-in user is looked up again on every call.
 */
package com.selroro.app

import android.util.Log
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.tasks.await

/**
 * Holds no cached data, so every result reflects the current Firestore contents and whichever
 * account is signed in at call time.
 */
class FirebaseSlotRepository {

    private val db = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()

    /**
     * Throws a plain Exception carrying a user-facing message when no one is signed in. The write
     * paths and getParticipantSummary call this, while the read helpers instead return empty or
     * false when signed out.
     */
    private fun requireUserId(): String {
        val uid = auth.currentUser?.uid

        if (uid.isNullOrBlank()) {
            throw Exception("Please login first")
        }

        Log.d(TAG, "AUTH UID = $uid")
        Log.d(TAG, "AUTH EMAIL = ${auth.currentUser?.email.orEmpty()}")

        return uid
    }

    /**
     * Builds a deterministic id, so series "s1", fee 20 and slot 3 give "s1_20_slot_3". Repeated
     * joins reach the same documents, and the same slot number at two fees yields two separate
     * slots.
     */
    fun createSlotId(
        seriesId: String,
        slotNumber: Int,
        entryFee: Int
    ): String {
        return "${seriesId}_${entryFee}_slot_$slotNumber"
    }

    /**
     * Returns null for a blank id or a missing document. Absent fields fall back to 0 matches,
     * global match 1, status ACTIVE and visible true, so a sparse series document passes
     * joinSlot's visibility and status checks.
     */
    suspend fun getSeries(seriesId: String): SeriesBackendModel? {
        if (seriesId.isBlank()) return null

        Log.d(TAG, "GET SERIES = $seriesId")

        val doc = db.collection("series")
            .document(seriesId)
            .get()
            .await()

        if (!doc.exists()) {
            Log.d(TAG, "SERIES NOT FOUND = $seriesId")
            return null
        }

        // The stored seriesId field wins over the document id when both exist.
        return SeriesBackendModel(
            id = doc.getString("seriesId") ?: doc.id,
            name = doc.getString("name").orEmpty(),
            totalMatches = (doc.getLong("totalMatches") ?: 0L).toInt(),
            currentGlobalMatch = (doc.getLong("currentGlobalMatch") ?: 1L).toInt(),
            status = doc.getString("status") ?: "ACTIVE",
            visible = doc.getBoolean("visible") ?: true
        )
    }

    /**
     * Falls back to 1 when the series is missing, the same default getSeries uses for an absent
     * field.
     */
    suspend fun getCurrentGlobalMatch(seriesId: String): Int {
        return getSeries(seriesId)?.currentGlobalMatch ?: 1
    }

    /**
     * Looks a match up by its matchNumber field rather than by document id. The number is tried as
     * Int, then as Long, then as its decimal String, and the first non-empty result is kept, so
     * one call can take up to three queries. Returns null for a blank series, a number of zero or
     * less, or no hit.
     */
    suspend fun getMatch(
        seriesId: String,
        matchNumber: Int
    ): MatchBackendModel? {
        if (seriesId.isBlank() || matchNumber <= 0) return null

        val matches = db.collection("series")
            .document(seriesId)
            .collection("matches")

        Log.d(
            TAG,
            "GET MATCH = series/$seriesId/matches WHERE matchNumber=$matchNumber"
        )

        val intQuery = matches
            .whereEqualTo("matchNumber", matchNumber)
            .limit(1)
            .get()
            .await()

        val matchQuery = if (!intQuery.isEmpty) {
            intQuery
        } else {
            val longQuery = matches
                .whereEqualTo("matchNumber", matchNumber.toLong())
                .limit(1)
                .get()
                .await()

            if (!longQuery.isEmpty) {
                longQuery
            } else {
                matches
                    .whereEqualTo("matchNumber", matchNumber.toString())
                    .limit(1)
                    .get()
                    .await()
            }
        }

        if (matchQuery.isEmpty) {
            Log.d(TAG, "MATCH NOT FOUND = $matchNumber")
            return null
        }

        // With limit(1) and no ordering, only one document is used even if several share the
        // number.
        val doc = matchQuery.documents.first()

        // Uses the first non-blank of several alternative field names. The "TBA" fallback is the
        // marker savePredictions rejects as teams not available.
        val teamA = firstNonBlank(
            doc.getString("teamA"),
            doc.getString("homeName"),
            doc.getString("home"),
            doc.getString("t1")
        ) ?: "TBA"

        val teamB = firstNonBlank(
            doc.getString("teamB"),
            doc.getString("awayName"),
            doc.getString("away"),
            doc.getString("t2")
        ) ?: "TBA"

        // Short names fall back to the full team name, and logos fall back to an empty string.
        val teamAShortName = firstNonBlank(
            doc.getString("teamAShortName"),
            doc.getString("homeShortName")
        ) ?: teamA

        val teamBShortName = firstNonBlank(
            doc.getString("teamBShortName"),
            doc.getString("awayShortName")
        ) ?: teamB

        val teamALogo = firstNonBlank(
            doc.getString("teamALogo"),
            doc.getString("homeLogo"),
            doc.getString("homeImage")
        ).orEmpty()

        val teamBLogo = firstNonBlank(
            doc.getString("teamBLogo"),
            doc.getString("awayLogo"),
            doc.getString("awayImage")
        ).orEmpty()

        // Tries three field names in turn and takes the first that converts to millis, with 0 when
        // none does.
        val startTime = getFirestoreTimeMillis(doc, "startTime")
            ?: getFirestoreTimeMillis(doc, "matchStartTime")
            ?: getFirestoreTimeMillis(doc, "startAt")
            ?: 0L

        // Normalised to trimmed upper case so savePredictions can compare it exactly. A missing
        // status becomes UPCOMING, which counts as open for predictions.
        val status = doc.getString("status")
            ?.trim()
            ?.uppercase(Locale.ROOT)
            ?: "UPCOMING"

        // Empty when absent. Any non-blank value makes savePredictions treat the match as locked.
        val winner = doc.getString("winner")?.trim().orEmpty()

        Log.d(
            TAG,
            "MATCH FOUND id=${doc.id} " +
                    "matchNumber=${doc.get("matchNumber")} " +
                    "teamA=$teamA teamB=$teamB " +
                    "winner=$winner status=$status"
        )

        return MatchBackendModel(
            id = doc.id,
            matchNumber = (doc.get("matchNumber") as? Number)?.toInt() ?: matchNumber,
            teamA = teamA,
            teamB = teamB,
            teamAShortName = teamAShortName,
            teamBShortName = teamBShortName,
            teamALogo = teamALogo,
            teamBLogo = teamBLogo,
            status = status,
            winner = winner,
            startTime = startTime
        )
    }

    /**
     * Returns the first argument with non-whitespace content, trimmed. For example (null, "  ", "
     * Lions ") gives "Lions", and all-blank input gives null.
     */
    private fun firstNonBlank(vararg values: String?): String? {
        return values.firstOrNull { !it.isNullOrBlank() }?.trim()
    }

    /**
     * Returns the slot id whether the user joins now or had joined before. Validation runs in
     * order: sign-in, arguments, existing membership, series state, slot window.
     */
    suspend fun joinSlot(
        seriesId: String,
        slotNumber: Int,
        entryFee: Int
    ): String {
        val uid = requireUserId()

        if (seriesId.isBlank()) throw Exception("Series information missing")
        if (slotNumber <= 0) throw Exception("Invalid slot")
        if (entryFee < 0) throw Exception("Invalid entry fee")

        val slotId = createSlotId(seriesId, slotNumber, entryFee)

        Log.d(TAG, "================================")
        Log.d(TAG, "JOIN SLOT START")
        Log.d(TAG, "SLOT ID = $slotId")
        Log.d(TAG, "SLOT NUMBER = $slotNumber")

        val slotRef = db.collection("slots").document(slotId)
        val userJoinedSlotRef = db.collection("users")
            .document(uid)
            .collection("joinedSlots")
            .document(slotId)
        val participantRef = slotRef
            .collection("participants")
            .document(uid)

        // Membership is checked before the series rules, so a user who already joined gets the
        // slot id even if the series is no longer active or the slot has since closed.
        val alreadyJoined = userJoinedSlotRef.get().await().exists()

        if (alreadyJoined) {
            Log.d(TAG, "ALREADY JOINED = $slotId")
            return slotId
        }

        // These checks throw before anything is written, so a rejected join leaves no documents
        // behind.
        val series = getSeries(seriesId)
            ?: throw Exception("Series not found")

        if (!series.visible) {
            throw Exception("Series is unavailable")
        }

        if (!series.status.equals("ACTIVE", ignoreCase = true)) {
            throw Exception("Series is not active")
        }

        // A slot covers ten matches, slotNumber through slotNumber + 9. For example, slot 3 spans
        // matches 3 to 12 and is refused when the series has fewer than 12 matches.
        val endMatch = slotNumber + 9

        if (endMatch > series.totalMatches) {
            throw Exception("This slot is not available")
        }

        // A slot closes once the series has moved past its first match. With currentGlobalMatch 5,
        // slots 1 to 4 are refused and slot 5 onward are accepted.
        if (slotNumber < series.currentGlobalMatch) {
            throw Exception("This slot is already closed")
        }

        // Read first so a merge keeps the slot's existing status and createdAt instead of
        // resetting them to OPEN and the current server time.
        val slotSnapshot = slotRef.get().await()
        val now = FieldValue.serverTimestamp()
        // The three writes below commit together or not at all, so the slot, participant and user
        // records never disagree about membership.
        val batch = db.batch()

        batch.set(
            slotRef,
            mapOf(
                "slotId" to slotId,
                "seriesId" to seriesId,
                "slotNumber" to slotNumber,
                "startMatch" to slotNumber,
                "endMatch" to endMatch,
                "entryFee" to entryFee,
                "status" to (slotSnapshot.getString("status") ?: "OPEN"),
                "createdAt" to (slotSnapshot.get("createdAt") ?: now),
                "updatedAt" to now
            ),
            SetOptions.merge()
        )

        // The participant counters start at zero. Because each key is written explicitly, merge
        // overwrites any earlier values in those fields.
        batch.set(
            participantRef,
            mapOf(
                "userId" to uid,
                "slotId" to slotId,
                "seriesId" to seriesId,
                "slotNumber" to slotNumber,
                "startMatch" to slotNumber,
                "endMatch" to endMatch,
                "entryFee" to entryFee,
                "totalPredictions" to 0,
                "alivePredictions" to 0,
                "eliminatedPredictions" to 0,
                "completedPredictions" to 0,
                "lastPredictionMatch" to 0,
                "joinedAt" to now,
                "updatedAt" to now
            ),
            SetOptions.merge()
        )

        // The user's copy starts ACTIVE with currentMatch at the slot's first match, so the first
        // save must be for that match. predictionCount 0 is what lets the first save pick its own
        // count.
        batch.set(
            userJoinedSlotRef,
            mapOf(
                "slotId" to slotId,
                "seriesId" to seriesId,
                "slotNumber" to slotNumber,
                "startMatch" to slotNumber,
                "endMatch" to endMatch,
                "entryFee" to entryFee,
                "userId" to uid,
                "status" to "ACTIVE",
                "currentMatch" to slotNumber,
                "predictionCount" to 0,
                "totalPredictions" to 0,
                "alivePredictions" to 0,
                "eliminatedPredictions" to 0,
                "completedPredictions" to 0,
                "lastPredictionMatch" to 0,
                "joinedAt" to now,
                "updatedAt" to now
            ),
            SetOptions.merge()
        )

        // The original exception is rethrown after logging, so callers see the Firestore error
        // unchanged.
        try {
            batch.commit().await()
        } catch (e: Exception) {
            Log.e(TAG, "JOIN SLOT FAILED = ${e.message}", e)
            throw e
        }

        Log.d(TAG, "JOIN SLOT SUCCESS = $slotId")

        return slotId
    }

    /**
     * Validates the call against the user's joinedSlots document and the match, then writes every
     * prediction plus updated summaries in one batch. Any failed check throws before commit, so
     * nothing is stored. entryFee is used only when the joined document lacks its own.
     */
    suspend fun savePredictions(
        seriesId: String,
        slotId: String,
        slotNumber: Int,
        matchNumber: Int,
        predictions: List<SlotPredictionModel>,
        teamA: String = "",
        teamB: String = "",
        entryFee: Long = 0
    ) {
        val uid = requireUserId()

        Log.d(TAG, "================================")
        Log.d(TAG, "SAVE PREDICTIONS START")
        Log.d(TAG, "UID = $uid")
        Log.d(TAG, "SERIES ID = $seriesId")
        Log.d(TAG, "SLOT ID = $slotId")
        Log.d(TAG, "SLOT NUMBER = $slotNumber")
        Log.d(TAG, "MATCH NUMBER = $matchNumber")
        Log.d(TAG, "PREDICTION COUNT = ${predictions.size}")

        if (seriesId.isBlank()) throw Exception("Series information missing")
        if (slotId.isBlank()) throw Exception("Slot information missing")
        if (slotNumber <= 0) throw Exception("Invalid slot")
        if (matchNumber <= 0) throw Exception("Invalid match")
        if (predictions.isEmpty()) throw Exception("Add at least 1 prediction")
        if (predictions.size > MAX_PREDICTIONS) {
            throw Exception("Maximum $MAX_PREDICTIONS predictions allowed")
        }

        val slotRef = db.collection("slots").document(slotId)

        val userJoinedSlotRef = db.collection("users")
            .document(uid)
            .collection("joinedSlots")
            .document(slotId)

        val participantRef = slotRef
            .collection("participants")
            .document(uid)

        val participantPredictionsRef = participantRef
            .collection("predictions")

        val userJoinedSlotPredictionsRef = userJoinedSlotRef
            .collection("predictions")

        // The joined document is the authority for the slot window, the current match, earlier
        // counts and status; the caller's values serve only as fallbacks.
        val userJoinedSlotSnapshot = userJoinedSlotRef.get().await()

        if (!userJoinedSlotSnapshot.exists()) {
            throw Exception("You have not joined this slot")
        }

        // Missing fields are rebuilt from the slot number, with the same ten-match window that
        // joinSlot writes.
        val joinedSlotNumber = userJoinedSlotSnapshot
            .getLong("slotNumber")
            ?.toInt()
            ?: slotNumber

        val startMatch = userJoinedSlotSnapshot
            .getLong("startMatch")
            ?.toInt()
            ?: joinedSlotNumber

        val endMatch = userJoinedSlotSnapshot
            .getLong("endMatch")
            ?.toInt()
            ?: joinedSlotNumber + 9

        val joinedEntryFee = userJoinedSlotSnapshot.getLong("entryFee") ?: entryFee

        val currentMatch = userJoinedSlotSnapshot
            .getLong("currentMatch")
            ?.toInt()
            ?: startMatch

        val joinedPredictionCount = userJoinedSlotSnapshot
            .getLong("predictionCount")
            ?.toInt()
            ?: 0

        val joinedAlivePredictions = userJoinedSlotSnapshot
            .getLong("alivePredictions")
            ?.toInt()
            ?: 0

        val joinedStatus = userJoinedSlotSnapshot
            .getString("status")
            ?.trim()
            ?.uppercase(Locale.ROOT)
            ?: "ACTIVE"

        // The caller's slot number must equal the stored one, so a slot id cannot be paired with a
        // different slot's number.
        if (joinedSlotNumber != slotNumber) {
            throw Exception("Slot information does not match")
        }

        if (matchNumber < startMatch || matchNumber > endMatch) {
            throw Exception(
                "Match $matchNumber is outside Slot $slotNumber. " +
                    "Slot $slotNumber runs from Match $startMatch to Match $endMatch."
            )
        }

        // Only the stored current match is accepted. For example, with currentMatch 3, match 4 is
        // refused even though it lies inside the 3 to 12 window.
        if (matchNumber != currentMatch) {
            throw Exception(
                "This slot is currently waiting for Match $currentMatch prediction."
            )
        }

        if (joinedStatus == "ELIMINATED") {
            throw Exception("You are eliminated from this slot")
        }

        if (joinedStatus == "COMPLETED") {
            throw Exception("This slot is already completed")
        }

        /*
            Backend token rule:

            - First prediction match:
                predictionCount = 0, so you can submit up to 50.
                Saved predictions become ALIVE.

            - Next match:
                You must submit exactly same count as alivePredictions.
                Example: first match had 5, second match must have exactly 5.
                If Match 1 had 50, Match 2 must have exactly 50.
        */
        if (joinedPredictionCount > 0) {
            // Reached only after an earlier save has set predictionCount above zero. The alive
            // count compared here is whatever was last written to the joined document.
            if (joinedAlivePredictions <= 0) {
                throw Exception("No ALIVE predictions remain in this slot")
            }

            if (predictions.size != joinedAlivePredictions) {
                throw Exception(
                    "You must submit exactly $joinedAlivePredictions predictions. " +
                        "You submitted ${predictions.size}."
                )
            }
        }

        // The match is read only after every slot check has passed, so slot errors are reported
        // without a match query.
        val match = getMatch(seriesId, matchNumber)
            ?: throw Exception("Match $matchNumber not found")

        val matchTeamA = match.teamA.trim()
        val matchTeamB = match.teamB.trim()

        // "TBA" here is getMatch's fallback when no team name field is present.
        if (
            matchTeamA.isBlank() ||
            matchTeamB.isBlank() ||
            matchTeamA.equals("TBA", true) ||
            matchTeamB.equals("TBA", true)
        ) {
            throw Exception("Match teams are not available")
        }

        // A recorded winner locks the match even when its status still reads as open.
        if (!match.winner.isNullOrBlank()) {
            throw Exception("Winner already announced for Match $matchNumber. This match is locked.")
        }

        val matchStatus = match.status.trim().uppercase(Locale.ROOT)

        // Only these four statuses allow saving; any other value locks the match.
        if (
            matchStatus !in setOf("UPCOMING", "OPEN", "NOT_STARTED", "SCHEDULED")
        ) {
            throw Exception("Predictions are locked for Match $matchNumber")
        }

        // For example, numbers [1, 2, 2] fail the duplicate check, while 0 or 51 fail the range
        // check below.
        val numbers = predictions.map { it.predictionNumber }

        if (numbers.size != numbers.distinct().size) {
            throw Exception("Duplicate prediction numbers are not allowed")
        }

        if (numbers.any { it !in 1..MAX_PREDICTIONS }) {
            throw Exception("Prediction number must be between 1 and $MAX_PREDICTIONS")
        }

        // Any stored prediction for this match in the participant's subcollection blocks another
        // save for it, whatever its prediction number, so each match is submitted once.
        val existingCurrentMatchPredictions = participantPredictionsRef
            .whereEqualTo("matchNumber", matchNumber)
            .get()
            .await()

        if (!existingCurrentMatchPredictions.isEmpty) {
            throw Exception("Predictions for Match $matchNumber are already saved.")
        }

        val batch = db.batch()
        val now = FieldValue.serverTimestamp()

        // A throw inside this loop leaves the batch uncommitted, so one bad entry discards the
        // whole submission.
        predictions.forEach { prediction ->
            val selectedTeam = prediction.selectedTeam?.trim().orEmpty()

            if (selectedTeam.isBlank()) {
                throw Exception("Select a team for Prediction ${prediction.predictionNumber}")
            }

            // Matched case-insensitively against the trimmed match names. The side is stored as
            // TEAM_A or TEAM_B, while selectedTeam keeps the user's own spelling.
            val selectedTeamSide = when {
                selectedTeam.equals(matchTeamA, true) -> "TEAM_A"
                selectedTeam.equals(matchTeamB, true) -> "TEAM_B"
                else -> throw Exception(
                    "Invalid team selected in Prediction ${prediction.predictionNumber}"
                )
            }

            // An empty id becomes one built from user, slot, match and number. The same id names
            // the document in both subcollections.
            val finalPredictionId = prediction.predictionId.ifBlank {
                "prediction_${uid}_${slotId}_${matchNumber}_${prediction.predictionNumber}"
            }

            // Every new prediction starts ALIVE, with isCorrect false, no evaluated winner and
            // zero survived matches.
            val data = mutableMapOf(
                "predictionId" to finalPredictionId,
                "predictionNumber" to prediction.predictionNumber,
                "userId" to uid,
                "seriesId" to seriesId,
                "slotId" to slotId,
                "slotNumber" to slotNumber,
                "matchNumber" to matchNumber,
                "teamA" to matchTeamA,
                "teamB" to matchTeamB,
                "selectedTeam" to selectedTeam,
                "selectedTeamSide" to selectedTeamSide,
                "status" to "ALIVE",
                "isCorrect" to false,
                "evaluatedWinner" to "",
                "survivedMatches" to 0,
                "createdAt" to now,
                "updatedAt" to now
            )

            val participantPredictionRef = participantPredictionsRef
                .document(finalPredictionId)

            val userSlotPredictionRef = userJoinedSlotPredictionsRef
                .document(finalPredictionId)

            // The same map goes to both the participant side and the user side, so the two copies
            // hold identical fields.
            batch.set(
                participantPredictionRef,
                data,
                SetOptions.merge()
            )

            batch.set(
                userSlotPredictionRef,
                data,
                SetOptions.merge()
            )
        }

        /*
            Count only the predictions submitted for this current match.
        */
        val submittedAliveCount = predictions.size
        val submittedEliminatedCount = 0
        val submittedCompletedCount = 0

        // The counters are set to this submission's figures, not added to earlier ones. After
        // saving 5 predictions, the totals read 5 and alive reads 5, with eliminated and completed
        // both 0.
        batch.set(
            participantRef,
            mapOf(
                "userId" to uid,
                "seriesId" to seriesId,
                "slotId" to slotId,
                "slotNumber" to slotNumber,
                "startMatch" to startMatch,
                "endMatch" to endMatch,
                "entryFee" to joinedEntryFee,
                "totalPredictions" to predictions.size,
                "alivePredictions" to submittedAliveCount,
                "eliminatedPredictions" to submittedEliminatedCount,
                "completedPredictions" to submittedCompletedCount,
                "lastPredictionMatch" to matchNumber,
                "lastPredictionAt" to now,
                "updatedAt" to now
            ),
            SetOptions.merge()
        )

        // predictionCount becomes the submitted size, which switches on the exact-count rule for
        // later saves. currentMatch is written as the match just saved, and the duplicate guard
        // above then refuses a second save for it.
        batch.set(
            userJoinedSlotRef,
            mapOf(
                "userId" to uid,
                "seriesId" to seriesId,
                "slotId" to slotId,
                "slotNumber" to slotNumber,
                "startMatch" to startMatch,
                "endMatch" to endMatch,
                "entryFee" to joinedEntryFee,
                "currentMatch" to matchNumber,
                "predictionCount" to predictions.size,
                "totalPredictions" to predictions.size,
                "alivePredictions" to submittedAliveCount,
                "eliminatedPredictions" to submittedEliminatedCount,
                "completedPredictions" to submittedCompletedCount,
                "lastPredictionMatch" to matchNumber,
                "lastPredictionAt" to now,
                "predictionLocked" to true,
                "status" to "ACTIVE",
                "updatedAt" to now
            ),
            SetOptions.merge()
        )

        // Uses an atomic server-side increment, so saves by different users add to the slot total
        // without reading it first.
        batch.set(
            slotRef,
            mapOf(
                "totalPredictions" to FieldValue.increment(predictions.size.toLong()),
                "updatedAt" to now
            ),
            SetOptions.merge()
        )

        // Wraps the failure with a user-facing prefix and keeps the Firestore error as the cause.
        try {
            batch.commit().await()
        } catch (e: Exception) {
            Log.e(TAG, "FIRESTORE COMMIT FAILED", e)
            throw Exception("Prediction save failed: ${e.message ?: "Unknown Firestore error"}", e)
        }

        Log.d(TAG, "================================")
        Log.d(TAG, "FIRESTORE COMMIT SUCCESS")
        Log.d(TAG, "TOTAL = ${predictions.size}")
        Log.d(TAG, "ALIVE = $submittedAliveCount")
        Log.d(TAG, "ELIMINATED = $submittedEliminatedCount")
        Log.d(TAG, "COMPLETED = $submittedCompletedCount")
        Log.d(TAG, "SAVE PREDICTIONS END")
        Log.d(TAG, "================================")
    }

    /**
     * Reads picks from the user's copy under joinedSlots. Returns empty when signed out or when
     * the arguments are invalid, skips documents without a predictionNumber, maps any unknown
     * status to PENDING, and sorts by prediction number.
     */
    suspend fun getPredictions(
        slotId: String,
        matchNumber: Int
    ): List<SlotPredictionModel> {
        val uid = auth.currentUser?.uid ?: return emptyList()

        if (slotId.isBlank() || matchNumber <= 0) return emptyList()

        Log.d(TAG, "GET PREDICTIONS uid=$uid slot=$slotId match=$matchNumber")

        val userJoinedSlotRef = db.collection("users")
            .document(uid)
            .collection("joinedSlots")
            .document(slotId)

        val snapshot = userJoinedSlotRef
            .collection("predictions")
            .whereEqualTo("matchNumber", matchNumber)
            .get()
            .await()

        Log.d(TAG, "USER PREDICTIONS FOUND = ${snapshot.size()}")

        return snapshot.documents.mapNotNull { doc ->
            val number = doc.getLong("predictionNumber")?.toInt() ?: return@mapNotNull null

            SlotPredictionModel(
                predictionId = doc.id,
                predictionNumber = number,
                slotNumber = doc.getLong("slotNumber")?.toInt() ?: 1,
                userId = uid,
                seriesId = doc.getString("seriesId").orEmpty(),
                matchNumber = doc.getLong("matchNumber")?.toInt() ?: matchNumber,
                selectedTeam = doc.getString("selectedTeam"),
                status = when (doc.getString("status")?.uppercase(Locale.ROOT)) {
                    "ALIVE" -> SlotPredictionStatus.ALIVE
                    "ELIMINATED" -> SlotPredictionStatus.ELIMINATED
                    "COMPLETED" -> SlotPredictionStatus.COMPLETED
                    else -> SlotPredictionStatus.PENDING
                },
                survivedMatches = doc.getLong("survivedMatches")?.toInt() ?: 0
            )
        }.sortedBy { it.predictionNumber }
    }

    /**
     * Reads the participant side under the slot. A missing document yields a summary with only the
     * two ids and every count at zero.
     */
    suspend fun getParticipantSummary(slotId: String): SlotParticipantSummary {
        val uid = requireUserId()

        val participantRef = db.collection("slots")
            .document(slotId)
            .collection("participants")
            .document(uid)

        val doc = participantRef.get().await()

        if (!doc.exists()) {
            return SlotParticipantSummary(
                userId = uid,
                slotId = slotId
            )
        }

        return SlotParticipantSummary(
            userId = uid,
            slotId = slotId,
            seriesId = doc.getString("seriesId").orEmpty(),
            slotNumber = doc.getLong("slotNumber")?.toInt() ?: 0,
            totalPredictions = doc.getLong("totalPredictions")?.toInt() ?: 0,
            alivePredictions = doc.getLong("alivePredictions")?.toInt() ?: 0,
            eliminatedPredictions = doc.getLong("eliminatedPredictions")?.toInt() ?: 0,
            completedPredictions = doc.getLong("completedPredictions")?.toInt() ?: 0,
            lastPredictionMatch = doc.getLong("lastPredictionMatch")?.toInt() ?: 0
        )
    }

    /**
     * Returns false when signed out; otherwise reports only whether the user's joinedSlots
     * document exists.
     */
    suspend fun hasJoinedSlot(slotId: String): Boolean {
        val uid = auth.currentUser?.uid ?: return false

        return db.collection("users")
            .document(uid)
            .collection("joinedSlots")
            .document(slotId)
            .get()
            .await()
            .exists()
    }

    /**
     * Builds the dashboard list from every joinedSlots document. Each listed slot costs a series
     * read and possibly a predictions query, and these run one after another.
     */
    suspend fun getMyJoinedSlots(): List<MySlotModel> {
        val uid = auth.currentUser?.uid ?: return emptyList()

        Log.d(TAG, "GET MY JOINED SLOTS UID=$uid")

        val snapshot = db.collection("users")
            .document(uid)
            .collection("joinedSlots")
            .get()
            .await()

        val result = mutableListOf<MySlotModel>()

        snapshot.documents.forEach { doc ->
            val slotId = doc.id
            val statusFromDb = doc.getString("status")
                ?.trim()
                ?.uppercase(Locale.ROOT)
                ?: "ACTIVE"

            // Slots missing seriesId or slotNumber, or whose series no longer exists, are left out
            // without an error.
            val seriesId = doc.getString("seriesId") ?: return@forEach
            val slotNumber = doc.getLong("slotNumber")?.toInt() ?: return@forEach

            val series = getSeries(seriesId) ?: return@forEach

            val startMatch = doc.getLong("startMatch")?.toInt() ?: slotNumber
            val endMatch = doc.getLong("endMatch")?.toInt() ?: (slotNumber + 9)
            // Falls back to totalPredictions, then 0, and a value of 0 means the first save has
            // not happened yet.
            val predictionCount =
                doc.getLong("predictionCount")?.toInt()
                    ?: doc.getLong("totalPredictions")?.toInt()
                    ?: 0
            val dbAliveCount = doc.getLong("alivePredictions")?.toInt() ?: 0

            // ELIMINATED and CLOSED slots are hidden, and so are slots with saved picks but no
            // alive ones unless they are COMPLETED.
            if (statusFromDb == "ELIMINATED") {
                Log.d(TAG, "HIDE ELIMINATED SLOT = $slotId")
                return@forEach
            }

            if (statusFromDb == "CLOSED") {
                Log.d(TAG, "HIDE CLOSED SLOT = $slotId")
                return@forEach
            }

            if (predictionCount > 0 && dbAliveCount <= 0 && statusFromDb != "COMPLETED") {
                Log.d(TAG, "HIDE ZERO-ALIVE SLOT = $slotId")
                return@forEach
            }

            val currentMatch = doc.getLong("currentMatch")?.toInt() ?: startMatch
            // Keeps the match inside the slot window. For example, with window 3 to 12, a stored
            // 14 becomes 12 and a stored 1 becomes 3.
            val cappedCurrentMatch = currentMatch.coerceIn(startMatch, endMatch)
            val isCompleted = statusFromDb == "COMPLETED"

            // Picks are loaded only for unfinished slots that have a save. A failed query is
            // logged and treated as no picks, which falls back to the stored counts.
            val predictions = if (isCompleted || predictionCount <= 0) {
                emptyList()
            } else {
                try {
                    getPredictions(
                        slotId = slotId,
                        matchNumber = cappedCurrentMatch
                    )
                } catch (e: Exception) {
                    Log.e(TAG, "GET PREDICTIONS FAILED slot=$slotId", e)
                    emptyList()
                }
            }

            // PENDING counts as alive alongside ALIVE. For example, 5 loaded picks with 2
            // ELIMINATED give 3.
            val aliveCount = if (predictions.isNotEmpty()) {
                predictions.count { prediction ->
                    prediction.status == SlotPredictionStatus.ALIVE ||
                        prediction.status == SlotPredictionStatus.PENDING
                }
            } else {
                dbAliveCount
            }

            // A second hide check using the count derived from loaded picks, which can reach zero
            // even when the stored count did not.
            if (predictionCount > 0 && aliveCount <= 0 && !isCompleted) {
                Log.d(TAG, "HIDE FINAL ZERO-ALIVE SLOT = $slotId")
                return@forEach
            }

            val totalPredictions = if (predictions.isNotEmpty()) {
                predictions.size
            } else {
                doc.getLong("totalPredictions")?.toInt() ?: 0
            }

            // Every branch yields statusFromDb's value, so any other stored status passes through
            // unchanged.
            val dashboardStatus = when {
                isCompleted -> "COMPLETED"
                statusFromDb == "ACTIVE" -> "ACTIVE"
                else -> statusFromDb
            }

            // totalMatches receives endMatch, the slot's last match number, not the series' match
            // count.
            result.add(
                MySlotModel(
                    slotId = slotId,
                    slotNumber = slotNumber,
                    seriesId = seriesId,
                    seriesName = series.name,
                    currentMatch = cappedCurrentMatch,
                    totalMatches = endMatch,
                    alivePredictions = aliveCount,
                    totalPredictions = totalPredictions,
                    status = dashboardStatus
                )
            )
        }

        Log.d(TAG, "MY JOINED SLOTS RESULT = ${result.size}")

        // Orders ACTIVE, then UPCOMING, then COMPLETED, then anything else. The sort is stable, so
        // slots in the same group keep the order Firestore returned them in.
        return result.sortedBy { slot ->
            when (slot.status) {
                "ACTIVE" -> 0
                "UPCOMING" -> 1
                "COMPLETED" -> 2
                else -> 3
            }
        }
    }

    /**
     * The defaults here differ from getMatch's fallbacks ("TEAM A" versus "TBA"), but getMatch
     * always sets every field explicitly.
     */
    data class MatchBackendModel(
        val id: String = "",
        val matchNumber: Int = 0,
        val teamA: String = "TEAM A",
        val teamB: String = "TEAM B",
        val teamAShortName: String = "",
        val teamBShortName: String = "",
        val teamALogo: String = "",
        val teamBLogo: String = "",
        val status: String = "UPCOMING",
        val winner: String? = null,
        val startTime: Long = 0
    )

    /**
     * Defaults match getSeries' fallbacks, so a default instance counts as active and visible.
     */
    data class SeriesBackendModel(
        val id: String = "",
        val name: String = "",
        val totalMatches: Int = 0,
        val currentGlobalMatch: Int = 1,
        val status: String = "ACTIVE",
        val visible: Boolean = true
    )

    /**
     * Shape returned by getParticipantSummary, with zero counts when the participant document is
     * missing.
     */
    data class SlotParticipantSummary(
        val userId: String = "",
        val slotId: String = "",
        val seriesId: String = "",
        val slotNumber: Int = 0,
        val totalPredictions: Int = 0,
        val alivePredictions: Int = 0,
        val eliminatedPredictions: Int = 0,
        val completedPredictions: Int = 0,
        val lastPredictionMatch: Int = 0
    )

    /**
     * Converts a Timestamp, a Date, a Number or a numeric string into epoch millis. For example,
     * "12345" gives 12345. Other strings are parsed with the pattern below in the device's default
     * time zone, and anything else gives null so the caller moves on to its next field name.
     */
    private fun getFirestoreTimeMillis(
        doc: DocumentSnapshot,
        fieldName: String
    ): Long? {
        val value = doc.get(fieldName) ?: return null

        return when (value) {
            is Timestamp -> value.toDate().time
            is Date -> value.time
            is Number -> value.toLong()
            is String -> {
                value.toLongOrNull()
                    ?: try {
                        // A fresh formatter per call avoids sharing SimpleDateFormat, which is not
                        // thread-safe. Its parse(String) stops after the seconds and ignores any
                        // trailing text.
                        val formatter = SimpleDateFormat(
                            "yyyy-MM-dd'T'HH:mm:ss",
                            Locale.US
                        )
                        formatter.parse(value)?.time
                    } catch (_: Exception) {
                        null
                    }
            }
            else -> null
        }
    }

    /**
     * MAX_PREDICTIONS caps both the number of picks per save and the highest allowed prediction
     * number.
     */
    private companion object {
        const val TAG = "SLOT_DEBUG"
        const val MAX_PREDICTIONS = 50
    }
}
