/*
 * Runs a Firestore-backed slot prediction game for the signed-in Firebase user. joinSlot checks
 * the series in a transaction and then writes three documents: the public slot summary, a
 * participant entry and the user's joinedSlots entry. savePredictions reads that joinedSlots entry
 * in a second transaction, checks the status, lock, match and required count, and charges 10
 * points per prediction from the user's balance. The same transaction then writes the predictions,
 * a per-match submission marker and a history record, and locks the entry. The remaining methods
 * read the joinedSlots entry or a match document and return fallback values when something fails.
 */
package com.selroro.app

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.tasks.await
import java.util.Locale

/**
 * Holds only the default FirebaseAuth and FirebaseFirestore instances. Each method asks auth for
 * the user at call time, so one instance follows whoever is signed in when the method runs.
 */
class SlotGameBackend {

    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()

    /**
     * Throws when nobody is signed in. Result-returning callers turn that into Result.failure,
     * getMyJoinedSlots lets it propagate, and the Boolean and Int readers fall back to their catch
     * values.
     */
    private fun getCurrentUserId(): String {
        return auth.currentUser?.uid ?: throw IllegalStateException("User is not logged in")
    }

    /**
     * Join a 10-match slot.
     *
     * startMatch and endMatch will be saved as numbers:
     * startMatch = slotNumber, endMatch = slotNumber + 9
     */
    suspend fun joinSlot(
        seriesId: String,
        slotNumber: Int,
        entryFee: Int
    ): Result<String> {

        // Exceptions thrown inside the transaction lambda surface through await, so checks such as
        // an existing join or an inactive series end up here as Result.failure with their
        // messages.
        return try {
            val userId = getCurrentUserId()

            // Both checks run before any Firestore access, so bad arguments cost no network call.
            if (slotNumber <= 0) {
                return Result.failure(IllegalArgumentException("Invalid slot number"))
            }

            if (entryFee < 0) {
                return Result.failure(IllegalArgumentException("Invalid entry fee"))
            }

            val startMatch = slotNumber
            // The window is inclusive at both ends, so slotNumber 11 covers matches 11 through 20,
            // which is ten matches.
            val endMatch = slotNumber + 9

            // With seriesId "s1", entryFee 50 and slotNumber 11 this gives "s1_50_slot_11". The
            // same slot number at a different fee is therefore a separate slot. This id keys the
            // slot document and the user's joinedSlots document, which also makes it the
            // participant's parent.
            val slotId = "${seriesId}_${entryFee}_slot_${slotNumber}"

            val slotRef = db.collection("slots").document(slotId)

            val joinedSlotRef = db
                .collection("users")
                .document(userId)
                .collection("joinedSlots")
                .document(slotId)

            val participantRef = slotRef
                .collection("participants")
                .document(userId)

            val seriesRef = db.collection("series").document(seriesId)

            // Firestore transactions need every read before any write, so all three gets come
            // before the first set. The lambda may run again on contention, so it only reads and
            // writes through the transaction.
            db.runTransaction { transaction ->

                val alreadyJoinedSnapshot = transaction.get(joinedSlotRef)

                // Duplicate joins are detected through the user's own joinedSlots document, not
                // through the participant entry.
                if (alreadyJoinedSnapshot.exists()) {
                    throw IllegalStateException("You have already joined this slot")
                }

                val seriesSnapshot = transaction.get(seriesRef)

                if (!seriesSnapshot.exists()) {
                    throw IllegalStateException("Series not found")
                }

                val seriesData = seriesSnapshot.data ?: emptyMap<String, Any>()

                // A missing totalMatches becomes 0, which switches off the range check below. A
                // missing status counts as ACTIVE, while any other value fails unless it
                // uppercases to ACTIVE.
                val totalMatches = (seriesData["totalMatches"] as? Number)?.toInt() ?: 0
                val seriesStatus = (seriesData["status"] as? String)?.uppercase(Locale.ROOT) ?: "ACTIVE"

                if (seriesStatus != "ACTIVE") {
                    throw IllegalStateException("Series is not active")
                }

                // With totalMatches 50, slot 45 gives endMatch 54 and is rejected, while slot 41
                // ends exactly at 50 and is accepted.
                if (totalMatches > 0 && endMatch > totalMatches) {
                    throw IllegalStateException("This slot is not available")
                }

                // The slot may not exist yet. Its snapshot is read so that an existing status and
                // createdAt are kept. The merge set then creates or updates the summary:
                // participantCount rises by one per join, and increment(0) creates
                // totalPredictions at 0 without changing an existing value.
                val slotSnapshot = transaction.get(slotRef)

                /**
                 * Keep only a small public slot summary here.
                 * Participants are stored in their own subcollection.
                 */
                transaction.set(
                    slotRef,
                    hashMapOf(
                        "slotId" to slotId,
                        "seriesId" to seriesId,

                        "slotNumber" to slotNumber,
                        "startMatch" to startMatch,
                        "endMatch" to endMatch,
                        "entryFee" to entryFee,

                        "initialPredictionCount" to 35,

                        "status" to (slotSnapshot.getString("status") ?: "OPEN"),
                        "participantCount" to FieldValue.increment(1),
                        "totalPredictions" to FieldValue.increment(0),

                        "updatedAt" to FieldValue.serverTimestamp(),
                        "createdAt" to (slotSnapshot.get("createdAt") ?: FieldValue.serverTimestamp())
                    ),
                    SetOptions.merge()
                )

                /**
                 * Participant entry:
                 * /slots/{slotId}/participants/{uid}
                 */
                transaction.set(
                    participantRef,
                    hashMapOf(
                        "userId" to userId,
                        "slotId" to slotId,
                        "seriesId" to seriesId,

                        "slotNumber" to slotNumber,
                        "startMatch" to startMatch,
                        "endMatch" to endMatch,
                        "entryFee" to entryFee,

                        "totalPredictions" to 0,
                        "alivePredictions" to 0,
                        "eliminatedPredictions" to 0,

                        "joinedAt" to FieldValue.serverTimestamp(),
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                )

                /**
                 * User's joined slot:
                 * /users/{uid}/joinedSlots/{slotId}
                 *
                 * Match numbers are stored as Numbers;
                 * currentMatch starts at startMatch.
                 */
                transaction.set(
                    joinedSlotRef,
                    hashMapOf(
                        "userId" to userId,
                        "slotId" to slotId,
                        "seriesId" to seriesId,

                        "slotNumber" to slotNumber,
                        "startMatch" to startMatch,
                        "endMatch" to endMatch,
                        "entryFee" to entryFee,

                        "status" to "ACTIVE",
                        "currentMatch" to startMatch,

                        "predictionCount" to 0,
                        "totalPredictions" to 0,
                        "alivePredictions" to 0,
                        "eliminatedPredictions" to 0,
                        "predictionLocked" to false,

                        "joinedAt" to FieldValue.serverTimestamp(),
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                )
            }.await()

            // The returned slotId is the key that savePredictions and the read methods expect.
            Result.success(slotId)

        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Save predictions for current match.
     *
     * - All reads happen first.
     * - Then update/set.
     * - Predictions are saved under /users/{uid}/joinedSlots/{slotId}/predictions.
     */
    suspend fun savePredictions(
        slotId: String,
        selectedTeams: List<String>
    ): Result<Int> {

        // As in joinSlot, auth errors and exceptions thrown in the transaction come back as
        // Result.failure.
        return try {
            val userId = getCurrentUserId()

            // An empty list is refused before the transaction, so it never reaches the count
            // check.
            if (selectedTeams.isEmpty()) {
                return Result.failure(IllegalArgumentException("No predictions selected"))
            }

            // The user document holds the point balance that this method charges.
            val userRef = db.collection("users").document(userId)

            val joinedSlotRef = db
                .collection("users")
                .document(userId)
                .collection("joinedSlots")
                .document(slotId)

            val slotRef = db.collection("slots").document(slotId)

            // The reads below, including the submission marker read further down, all come before
            // the first write, as Firestore transactions require.
            db.runTransaction { transaction ->

                /**
                 * ALL READS FIRST.
                 */
                val userSnapshot = transaction.get(userRef)
                val joinedSlotSnapshot = transaction.get(joinedSlotRef)
                // The slot document is not required to exist. Without it, slotData is empty and
                // the initial count falls back to 35.
                val slotSnapshot = transaction.get(slotRef)

                if (!userSnapshot.exists()) {
                    throw IllegalStateException("User not found")
                }

                if (!joinedSlotSnapshot.exists()) {
                    throw IllegalStateException("Joined slot not found")
                }

                val userData = userSnapshot.data ?: emptyMap<String, Any>()
                val joinedSlotData = joinedSlotSnapshot.data ?: emptyMap<String, Any>()
                val slotData = slotSnapshot.data ?: emptyMap<String, Any>()

                // A missing status becomes an empty string and is rejected here, unlike the series
                // check in joinSlot, where a missing status passes.
                val slotStatus = (joinedSlotData["status"] as? String)?.uppercase(Locale.ROOT) ?: ""

                if (slotStatus != "ACTIVE") {
                    throw IllegalStateException("Slot is not active")
                }

                // This transaction sets predictionLocked to true when it succeeds, so a second
                // call for the same joined slot stops here while the flag stays true.
                val predictionLocked = joinedSlotData["predictionLocked"] as? Boolean ?: false

                if (predictionLocked) {
                    throw IllegalStateException("Predictions are already locked")
                }

                // A currentMatch of 0 or a missing value is rejected, which is also what
                // getCurrentMatch returns when it has no data.
                val currentMatch = (joinedSlotData["currentMatch"] as? Number)?.toInt() ?: 0

                if (currentMatch <= 0) {
                    throw IllegalStateException("Current match not found")
                }

                /**
                 * No predictions yet:
                 * allowed prediction count = slot.initialPredictionCount (default 35)
                 *
                 * Otherwise:
                 * allowed prediction count = user.alivePredictions
                 */
                val currentPredictionCount = (joinedSlotData["predictionCount"] as? Number)?.toInt() ?: 0
                val alivePredictions = (joinedSlotData["alivePredictions"] as? Number)?.toInt() ?: 0
                val initialPredictionCount = (slotData["initialPredictionCount"] as? Number)?.toInt() ?: 35

                // On a first submission predictionCount is 0, so the list must hold exactly the
                // slot's initial count, for example 35. Later, with predictionCount 35 and
                // alivePredictions 12, it must hold exactly 12. With alivePredictions at 0 no list
                // can pass, because an empty list is refused earlier.
                val requiredPredictionCount = if (currentPredictionCount <= 0) {
                    initialPredictionCount
                } else {
                    alivePredictions
                }

                if (selectedTeams.size != requiredPredictionCount) {
                    throw IllegalStateException(
                        "Exactly $requiredPredictionCount predictions are required"
                    )
                }

                // Whitespace-only names count as blank. The error reports a 1-based position, so
                // the first entry is prediction 1.
                selectedTeams.forEachIndexed { index, selectedTeam ->
                    val predictionNumber = index + 1

                    if (selectedTeam.trim().isEmpty()) {
                        throw IllegalStateException(
                            "Prediction $predictionNumber has no team"
                        )
                    }
                }

                // A missing balance counts as 0, so any nonzero cost then fails the check below.
                val currentBalance = (userData["balance"] as? Number)?.toInt() ?: 0
                val pointsPerPrediction = 10
                // The cost is fixed at 10 per prediction and does not depend on the slot's
                // entryFee. For example, 35 predictions cost 350, and a balance of 300 fails with
                // "Required 350, available 300".
                val totalEntryCost = selectedTeams.size * pointsPerPrediction

                if (currentBalance < totalEntryCost) {
                    throw IllegalStateException(
                        "Insufficient points. Required $totalEntryCost, available $currentBalance"
                    )
                }

                /**
                 * Prevent double prediction for same match in same joined slot.
                 */
                val submissionRef = joinedSlotRef
                    .collection("predictionSubmissions")
                    .document("match_$currentMatch")

                // The marker id is "match_" plus the match number, for example "match_11". Because
                // it is read inside the transaction, a concurrent submission for the same match
                // conflicts here instead of writing twice.
                val submissionSnapshot = transaction.get(submissionRef)

                if (submissionSnapshot.exists()) {
                    throw IllegalStateException(
                        "Predictions already submitted for Match $currentMatch"
                    )
                }

                /**
                 * Prediction storage:
                 * /users/{uid}/joinedSlots/{slotId}/predictions/{auto_prediction_id}
                 */
                selectedTeams.forEachIndexed { index, selectedTeam ->
                    val predictionNumber = index + 1

                    // document() with no argument makes a new random id on the client. That id is
                    // also stored in the document as predictionId.
                    val predictionRef = joinedSlotRef
                        .collection("predictions")
                        .document()

                    // Each team becomes one document marked PENDING with isCorrect false. Its
                    // predictionNumber follows the list order from 1.
                    transaction.set(
                        predictionRef,
                        hashMapOf(
                            "predictionId" to predictionRef.id,
                            "userId" to userId,
                            "slotId" to slotId,

                            "matchNumber" to currentMatch,
                            "predictionNumber" to predictionNumber,
                            "selectedTeam" to selectedTeam.trim(),

                            "status" to "PENDING",
                            "isCorrect" to false,

                            "createdAt" to FieldValue.serverTimestamp(),
                            "updatedAt" to FieldValue.serverTimestamp()
                        )
                    )
                }

                // Writes continue in order after this marker. The balance is updated with the
                // remainder, which works because the user document was confirmed to exist. The
                // joined slot gets the new counts and predictionLocked true. The public slot
                // totalPredictions rises by the list size through a merge set, so a missing slot
                // document is created.
                transaction.set(
                    submissionRef,
                    mapOf(
                        "matchNumber" to currentMatch,
                        "predictionCount" to selectedTeams.size,
                        "createdAt" to FieldValue.serverTimestamp()
                    )
                )

                /**
                 * Deduct points.
                 */
                transaction.update(
                    userRef,
                    mapOf(
                        "balance" to currentBalance - totalEntryCost,
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                )

                /**
                 * Store only summary in joinedSlot document.
                 */
                transaction.update(
                    joinedSlotRef,
                    mapOf(
                        "predictionCount" to selectedTeams.size,
                        "totalPredictions" to selectedTeams.size,
                        "predictionLocked" to true,
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                )

                /**
                 * Update small public slot summary.
                 */
                transaction.set(
                    slotRef,
                    mapOf(
                        "totalPredictions" to FieldValue.increment(selectedTeams.size.toLong()),
                        "updatedAt" to FieldValue.serverTimestamp()
                    ),
                    SetOptions.merge()
                )

                /**
                 * Prediction points transaction.
                 */
                val transactionDocId = "prediction_${userId}_${slotId}_$currentMatch"
                // The id is fixed per user, slot and match, for example
                // "prediction_u1_s1_50_slot_11_11". The submission marker check already rejects a
                // repeat for that match.
                val transactionHistoryRef = db.collection("transactions").document(transactionDocId)

                transaction.set(
                    transactionHistoryRef,
                    mapOf(
                        "uid" to userId,
                        "type" to "PREDICTION_ENTRY",
                        "amount" to totalEntryCost,
                        "predictionCount" to selectedTeams.size,
                        "pointsPerPrediction" to pointsPerPrediction,
                        "slotId" to slotId,
                        "matchNumber" to currentMatch,
                        "status" to "SUCCESS",
                        "createdAt" to FieldValue.serverTimestamp()
                    )
                )
            }.await()

            // Reports how many predictions were saved, which equals the required count checked
            // above.
            Result.success(selectedTeams.size)

        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Get all slots joined by current logged-in user.
     */
    suspend fun getMyJoinedSlots(): List<MySlotModel> {
        // This method has no try around it, so a missing login or a failed query is thrown to the
        // caller.
        val userId = getCurrentUserId()

        // A one-time read of every joinedSlots document, with no ordering applied.
        val snapshot = db
            .collection("users")
            .document(userId)
            .collection("joinedSlots")
            .get()
            .await()

        // Documents without data, or whose mapping throws, are dropped silently. joinSlot writes
        // no seriesName, so that field is empty for documents it created. totalMatches takes
        // endMatch, so slot 11 reports 20, the last match number, not a count of ten. A missing
        // status shows as ACTIVE here, whereas savePredictions rejects it.
        return snapshot.documents.mapNotNull { doc ->
            try {
                val data = doc.data ?: return@mapNotNull null

                MySlotModel(
                    slotId = doc.id,
                    slotNumber = (data["slotNumber"] as? Number)?.toInt() ?: 0,
                    seriesId = data["seriesId"] as? String ?: "",
                    seriesName = data["seriesName"] as? String ?: "",
                    currentMatch = (data["currentMatch"] as? Number)?.toInt() ?: 0,
                    totalMatches = (data["endMatch"] as? Number)?.toInt() ?: 0,
                    alivePredictions = (data["alivePredictions"] as? Number)?.toInt() ?: 0,
                    totalPredictions = (data["totalPredictions"] as? Number)?.toInt() ?: 0,
                    status = data["status"] as? String ?: "ACTIVE"
                )
            } catch (e: Exception) {
                // Only the failing document is skipped; the others are still returned.
                null
            }
        }
    }

    /**
     * Get one joined slot of current user.
     */
    suspend fun getMySlot(slotId: String): Result<MySlotModel> {
        // Uses the same field mapping as getMyJoinedSlots for a single document, but reports
        // errors as Result.failure instead of throwing.
        return try {
            val userId = getCurrentUserId()

            val snapshot = db
                .collection("users")
                .document(userId)
                .collection("joinedSlots")
                .document(slotId)
                .get()
                .await()

            // A missing document fails with "Slot not found" instead of returning a model full of
            // defaults.
            if (!snapshot.exists()) {
                return Result.failure(IllegalStateException("Slot not found"))
            }

            // An existing document with null data still maps, giving zeros, empty strings and
            // status ACTIVE.
            val data = snapshot.data ?: emptyMap<String, Any>()

            val slot = MySlotModel(
                slotId = snapshot.id,
                slotNumber = (data["slotNumber"] as? Number)?.toInt() ?: 0,
                seriesId = data["seriesId"] as? String ?: "",
                seriesName = data["seriesName"] as? String ?: "",
                currentMatch = (data["currentMatch"] as? Number)?.toInt() ?: 0,

                /**
                 * Use endMatch directly.
                 */
                totalMatches = (data["endMatch"] as? Number)?.toInt() ?: 0,

                alivePredictions = (data["alivePredictions"] as? Number)?.toInt() ?: 0,
                totalPredictions = (data["totalPredictions"] as? Number)?.toInt() ?: 0,
                status = data["status"] as? String ?: "ACTIVE"
            )

            Result.success(slot)

        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Check whether current user has alive predictions in this joined slot.
     * Uses the joined slot summary, not the subcollection.
     */
    suspend fun hasAlivePredictions(slotId: String): Boolean {
        // A missing document, a missing login or any read error all give false.
        return try {
            val userId = getCurrentUserId()

            val snapshot = db
                .collection("users")
                .document(userId)
                .collection("joinedSlots")
                .document(slotId)
                .get()
                .await()

            if (!snapshot.exists()) {
                return false
            }

            val data = snapshot.data ?: emptyMap<String, Any>()
            val aliveCount = (data["alivePredictions"] as? Number)?.toInt() ?: 0
            // The status match ignores case, so "active" also counts.
            val status = (data["status"] as? String)?.uppercase(Locale.ROOT) ?: ""

            // True only when the summary has at least one alive prediction and its status is
            // ACTIVE.
            aliveCount > 0 && status == "ACTIVE"

        } catch (e: Exception) {
            false
        }
    }

    /**
     * Get alive prediction count from joined slot summary.
     */
    suspend fun getAlivePredictionCount(slotId: String): Int {
        return try {
            val userId = getCurrentUserId()

            val snapshot = db
                .collection("users")
                .document(userId)
                .collection("joinedSlots")
                .document(slotId)
                .get()
                .await()

            // A missing document gives null data and returns 0, the same value as a failed read,
            // so callers cannot tell the two apart.
            val data = snapshot.data ?: return 0
            (data["alivePredictions"] as? Number)?.toInt() ?: 0

        } catch (e: Exception) {
            0
        }
    }

    /**
     * Returns the joined slot's predictionLocked flag; true when the lookup fails.
     */
    suspend fun isPredictionLocked(slotId: String): Boolean {
        return try {
            val userId = getCurrentUserId()

            val snapshot = db
                .collection("users")
                .document(userId)
                .collection("joinedSlots")
                .document(slotId)
                .get()
                .await()

            // A missing document returns false here, while an exception returns true in the catch
            // below.
            val data = snapshot.data ?: return false
            data["predictionLocked"] as? Boolean ?: false

        } catch (e: Exception) {
            true
        }
    }

    /**
     * Current match number for this joined slot.
     */
    suspend fun getCurrentMatch(slotId: String): Int {
        return try {
            val userId = getCurrentUserId()

            val snapshot = db
                .collection("users")
                .document(userId)
                .collection("joinedSlots")
                .document(slotId)
                .get()
                .await()

            // A missing document or field gives 0, which savePredictions also treats as having no
            // current match.
            val data = snapshot.data ?: return 0
            (data["currentMatch"] as? Number)?.toInt() ?: 0

        } catch (e: Exception) {
            0
        }
    }

    /**
     * Get one match from:
     * /series/{seriesId}/matches/match{matchNumber}
     */
    suspend fun getMatch(
        seriesId: String,
        matchNumber: Int
    ): Result<MatchModel> {
        // Needs no signed-in user; it reads only series data.
        return try {
            // The id has no separator, so match 11 reads "match11", unlike the "match_11" key used
            // for submission markers.
            val matchId = "match$matchNumber"

            val snapshot = db
                .collection("series")
                .document(seriesId)
                .collection("matches")
                .document(matchId)
                .get()
                .await()

            if (!snapshot.exists()) {
                return Result.failure(IllegalStateException("Match $matchNumber not found"))
            }

            val data = snapshot.data ?: emptyMap<String, Any>()

            // The stored matchNumber wins, and the requested number fills in when it is missing. A
            // missing status reads as SCHEDULED and a missing winner as an empty string.
            val match = MatchModel(
                matchNumber = (data["matchNumber"] as? Number)?.toInt() ?: matchNumber,
                teamA = data["teamA"] as? String ?: "",
                teamB = data["teamB"] as? String ?: "",
                teamALogo = data["teamALogo"] as? String ?: "",
                teamBLogo = data["teamBLogo"] as? String ?: "",
                status = data["status"] as? String ?: "SCHEDULED",
                winner = data["winner"] as? String ?: ""
            )

            Result.success(match)

        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
