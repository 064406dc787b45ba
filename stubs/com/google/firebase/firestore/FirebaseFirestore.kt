// Stand-in for Firebase Cloud Firestore: an in-memory document database shared by the process.
// Only the members this app calls. Writes apply at once and their tasks are already complete;
// snapshot listeners are called on the main looper.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.firebase.Timestamp
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseFirestore private constructor() {

    private val lock = Any()
    private val docs = HashMap<String, Map<String, Any?>>() // document path -> stored fields
    private val watches = LinkedHashSet<Watch<*>>()

    fun collection(collectionPath: String): CollectionReference =
        CollectionReference(this, checkPath(collectionPath, document = false))

    fun batch(): WriteBatch = WriteBatch(this)

    /** Runs [function] with the store locked, then applies its writes together; a throw writes nothing. */
    fun <TResult> runTransaction(function: Transaction.Function<TResult>): Task<TResult> =
        synchronized(lock) {
            try {
                val transaction = Transaction()
                val result = function.apply(transaction)
                write(transaction.writes)
                Tasks.forResult(result)
            } catch (e: Exception) {
                Tasks.forException(e)
            }
        }

    /** Empties the store and drops every snapshot listener. */
    fun clearPersistence(): Task<Void> = synchronized(lock) {
        docs.clear()
        watches.forEach { it.removed = true }
        watches.clear()
        Tasks.forResult(null)
    }

    internal fun <T> read(block: (Map<String, Map<String, Any?>>) -> T): T =
        synchronized(lock) { block(docs) }

    internal fun commit(writes: List<Write>): Task<Void> = try {
        write(writes)
        Tasks.forResult(null)
    } catch (e: FirebaseFirestoreException) {
        Tasks.forException(e)
    }

    /** Applies [writes] together, or none of them if one fails; then tells the listeners. */
    private fun write(writes: List<Write>) = synchronized(lock) {
        val now = Timestamp.now()
        val changed = LinkedHashMap<String, Map<String, Any?>>()
        for (w in writes) {
            val old = changed[w.path] ?: docs[w.path]
            if (w.kind == Write.Kind.UPDATE && old == null) {
                throw FirebaseFirestoreException(
                    "No document to update: ${w.path}",
                    FirebaseFirestoreException.Code.NOT_FOUND
                )
            }
            changed[w.path] = applyWrite(old, w, now)
        }
        docs.putAll(changed)
        watches.forEach { it.refresh() }
    }

    /** Calls [deliver] on the main looper with what [view] sees now, and again whenever that changes. */
    internal fun <V> listen(
        view: (Map<String, Map<String, Any?>>) -> V,
        deliver: (V) -> Unit
    ): ListenerRegistration = synchronized(lock) {
        Watch(view, deliver).also { watches += it; it.refresh() }
    }

    private inner class Watch<V>(
        private val view: (Map<String, Map<String, Any?>>) -> V,
        private val deliver: (V) -> Unit
    ) : ListenerRegistration {
        private var seen: Any? = Any() // matches no view, so the first refresh delivers
        @Volatile var removed = false

        fun refresh() { // called with the lock held
            val current = view(docs)
            if (current == seen) return
            seen = current
            Handler(Looper.getMainLooper()).post { if (!removed) deliver(current) }
        }

        override fun remove() {
            removed = true
            synchronized(lock) { watches.remove(this) }
        }
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance
    }
}
