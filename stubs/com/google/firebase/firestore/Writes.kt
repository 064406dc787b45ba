// Stand-in for Firebase Cloud Firestore's writes: SetOptions, FieldValue, WriteBatch and
// Transaction. Only the members this app calls.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task

class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        @JvmStatic
        fun merge(): SetOptions = SetOptions(true)
    }
}

/** Markers resolved when the write is applied. */
sealed class FieldValue {
    internal object ServerTimestamp : FieldValue()
    internal class Increment(val by: Number) : FieldValue()

    companion object {
        @JvmStatic
        fun serverTimestamp(): FieldValue = ServerTimestamp

        @JvmStatic
        fun increment(l: Long): FieldValue = Increment(l)

        @JvmStatic
        fun increment(d: Double): FieldValue = Increment(d)
    }
}

class WriteBatch internal constructor(private val firestore: FirebaseFirestore) {
    private val writes = mutableListOf<Write>()

    fun set(documentRef: DocumentReference, data: Any): WriteBatch =
        apply { writes += Write.set(documentRef, data, null) }

    fun set(documentRef: DocumentReference, data: Any, options: SetOptions): WriteBatch =
        apply { writes += Write.set(documentRef, data, options) }

    fun update(documentRef: DocumentReference, data: Map<String, Any?>): WriteBatch =
        apply { writes += Write(documentRef.path, data, Write.Kind.UPDATE) }

    /** Applies every write together; if one update finds no document, nothing is written. */
    fun commit(): Task<Void> = firestore.commit(writes.toList())
}

class Transaction internal constructor() {
    internal val writes = mutableListOf<Write>()

    fun interface Function<TResult> {
        fun apply(transaction: Transaction): TResult
    }

    /** As in Firestore, every read must come before the first write. */
    fun get(documentRef: DocumentReference): DocumentSnapshot {
        if (writes.isNotEmpty()) {
            throw FirebaseFirestoreException(
                "Transactions must do all reads before all writes",
                FirebaseFirestoreException.Code.INVALID_ARGUMENT
            )
        }
        return documentRef.snapshot()
    }

    fun set(documentRef: DocumentReference, data: Any): Transaction =
        apply { writes += Write.set(documentRef, data, null) }

    fun set(documentRef: DocumentReference, data: Any, options: SetOptions): Transaction =
        apply { writes += Write.set(documentRef, data, options) }

    fun update(documentRef: DocumentReference, data: Map<String, Any?>): Transaction =
        apply { writes += Write(documentRef.path, data, Write.Kind.UPDATE) }
}

/** One pending write; [data] (a map or an object) is copied and encoded when the write is made. */
internal class Write(val path: String, data: Any, val kind: Kind) {
    enum class Kind { SET, MERGE, UPDATE }

    @Suppress("UNCHECKED_CAST")
    val data = encode(data) as Map<String, Any?>

    companion object {
        fun set(ref: DocumentReference, data: Any, options: SetOptions?) =
            Write(ref.path, data, if (options?.merge == true) Kind.MERGE else Kind.SET)
    }
}
