/*
 * Reads and writes Firestore documents for series, matches, slots, user slot joins and
 * predictions. Results come back through success and error callbacks after the async task
 * finishes. The loaders filter and sort on the server, map each document to its data class and
 * overwrite its id with the document key. The save methods create a new generated key when the id
 * is blank and reuse it otherwise, then store the object with that key as its id.
 */
package com.selroro.app

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query

class CricketFirebaseRepository {

    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()

    fun loadVisibleSeries(
        onSuccess: (List<FirebaseSeries>) -> Unit,
        onError: (Exception) -> Unit
    ) {
        // An equality filter on visible combined with ordering on priority needs a composite index
        // in Firestore. Without that index the query fails and onError receives the exception.
        db.collection("series")
            .whereEqualTo("visible", true)
            .orderBy("priority", Query.Direction.DESCENDING)
            .get()
            .addOnSuccessListener { snapshot ->
                val series = snapshot.documents.mapNotNull { doc ->
                    doc.toObject(FirebaseSeries::class.java)?.copy(id = doc.id)
                }

                onSuccess(series)
            }
            .addOnFailureListener { onError(it) }
    }

    fun loadSeriesMatches(
        seriesId: String,
        onSuccess: (List<FirebaseMatch>) -> Unit,
        onError: (Exception) -> Unit
    ) {
        db.collection("matches")
            .whereEqualTo("seriesId", seriesId)
            .orderBy("matchNumber", Query.Direction.ASCENDING)
            .get()
            .addOnSuccessListener { snapshot ->
                val matches = snapshot.documents.mapNotNull { doc ->
                    doc.toObject(FirebaseMatch::class.java)?.copy(id = doc.id)
                }

                onSuccess(matches)
            }
            .addOnFailureListener { onError(it) }
    }

    fun saveSeries(
        series: FirebaseSeries,
        onSuccess: () -> Unit,
        onError: (Exception) -> Unit
    ) {
        // A blank id such as "" or "  " makes document() generate a fresh key, so the call creates
        // a document. A non-blank id makes set replace that document's fields wholesale.
        val doc = if (series.id.isBlank()) {
            db.collection("series").document()
        } else {
            db.collection("series").document(series.id)
        }

        // Writing the key into the object keeps its id field equal to its document key.
        val saved = series.copy(id = doc.id)

        doc.set(saved)
            .addOnSuccessListener { onSuccess() }
            .addOnFailureListener { onError(it) }
    }

    fun saveMatch(
        match: FirebaseMatch,
        onSuccess: () -> Unit,
        onError: (Exception) -> Unit
    ) {
        val doc = if (match.id.isBlank()) {
            db.collection("matches").document()
        } else {
            db.collection("matches").document(match.id)
        }

        val saved = match.copy(id = doc.id)

        doc.set(saved)
            .addOnSuccessListener { onSuccess() }
            .addOnFailureListener { onError(it) }
    }

    fun saveSlot(
        slot: FirebaseSlot,
        onSuccess: () -> Unit,
        onError: (Exception) -> Unit
    ) {
        val doc = if (slot.id.isBlank()) {
            db.collection("slots").document()
        } else {
            db.collection("slots").document(slot.id)
        }

        val saved = slot.copy(id = doc.id)

        doc.set(saved)
            .addOnSuccessListener { onSuccess() }
            .addOnFailureListener { onError(it) }
    }

    fun joinSlot(
        userId: String,
        slot: FirebaseSlot,
        onSuccess: () -> Unit,
        onError: (Exception) -> Unit
    ) {
        // Each call adds a new userSlots document, so joining the same slot twice stores two
        // ACTIVE entries. slot.id is copied as given, blank or not.
        val doc = db.collection("userSlots").document()

        val joined = FirebaseUserSlot(
            id = doc.id,
            userId = userId,
            slotId = slot.id,
            seriesId = slot.seriesId,
            status = "ACTIVE",
            joinedAt = System.currentTimeMillis()
        )

        doc.set(joined)
            .addOnSuccessListener { onSuccess() }
            .addOnFailureListener { onError(it) }
    }

    fun createPrediction(
        prediction: FirebasePrediction,
        onSuccess: () -> Unit,
        onError: (Exception) -> Unit
    ) {
        val doc = db.collection("predictions").document()

        val saved = prediction.copy(id = doc.id)

        doc.set(saved)
            .addOnSuccessListener { onSuccess() }
            .addOnFailureListener { onError(it) }
    }

    fun loadUserPredictions(
        userId: String,
        slotId: String,
        onSuccess: (List<FirebasePrediction>) -> Unit,
        onError: (Exception) -> Unit
    ) {
        // Two equality filters plus ordering on createdAt also need a composite index, and the
        // results come oldest first.
        db.collection("predictions")
            .whereEqualTo("userId", userId)
            .whereEqualTo("slotId", slotId)
            .orderBy("createdAt", Query.Direction.ASCENDING)
            .get()
            .addOnSuccessListener { snapshot ->
                val predictions = snapshot.documents.mapNotNull { doc ->
                    doc.toObject(FirebasePrediction::class.java)?.copy(id = doc.id)
                }

                onSuccess(predictions)
            }
            .addOnFailureListener { onError(it) }
    }
}
