// Stand-in for Firebase Cloud Firestore's references and queries: DocumentReference, Query and
// CollectionReference over the in-memory store. Only the members this app calls.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** A stored document as (path, fields). */
private typealias Doc = Pair<String, Map<String, Any?>>

class DocumentReference internal constructor(
    private val firestore: FirebaseFirestore,
    val path: String
) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String): CollectionReference =
        CollectionReference(firestore, checkPath("$path/$collectionPath", document = false))

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(snapshot())

    fun set(data: Any): Task<Void> = firestore.commit(listOf(Write.set(this, data, null)))

    fun set(data: Any, options: SetOptions): Task<Void> =
        firestore.commit(listOf(Write.set(this, data, options)))

    /** Fails with NOT_FOUND when the document does not exist. Keys may be dotted paths ("a.b"). */
    fun update(data: Map<String, Any?>): Task<Void> =
        firestore.commit(listOf(Write(path, data, Write.Kind.UPDATE)))

    fun update(field: String, value: Any?): Task<Void> = update(mapOf(field to value))

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        firestore.listen({ it[path] }) { listener.onEvent(DocumentSnapshot(this, it), null) }

    internal fun snapshot() = DocumentSnapshot(this, firestore.read { it[path] })

    override fun equals(other: Any?): Boolean = other is DocumentReference && other.path == path

    override fun hashCode(): Int = path.hashCode()
}

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    private val collectionPath: String,
    private val filters: List<Pair<String, Any?>> = emptyList(),
    private val orders: List<Pair<String, Direction>> = emptyList(),
    private val limit: Long? = null
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun whereEqualTo(field: String, value: Any?): Query =
        Query(firestore, collectionPath, filters + (field to encode(value)), orders, limit)

    fun orderBy(field: String, direction: Direction = Direction.ASCENDING): Query =
        Query(firestore, collectionPath, filters, orders + (field to direction), limit)

    fun limit(limit: Long): Query = Query(firestore, collectionPath, filters, orders, limit)

    fun get(): Task<QuerySnapshot> = Tasks.forResult(snapshotOf(firestore.read(::select)))

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        firestore.listen(::select) { listener.onEvent(snapshotOf(it), null) }

    /**
     * The documents of this collection that pass the filters, as (path, fields): ordered by the
     * orderBy fields (documents without one are left out), then by id; cut to the limit.
     */
    private fun select(docs: Map<String, Map<String, Any?>>): List<Doc> {
        val found = docs.entries
            .filter { (path, fields) ->
                path.substringBeforeLast('/') == collectionPath &&
                    filters.all { (field, value) ->
                        valueAt(fields, field).let { it !== Missing && sameValue(it, value) }
                    } &&
                    orders.all { (field, _) -> valueAt(fields, field) !== Missing }
            }
            .map { it.key to it.value }
        val idSign = orders.lastOrNull()?.second?.sign ?: 1
        val byId = Comparator<Doc> { a, b -> a.first.compareTo(b.first) * idSign }
        val order = orders.foldRight(byId) { (field, direction), next ->
            Comparator<Doc> { a, b ->
                compareStored(valueAt(a.second, field), valueAt(b.second, field)) * direction.sign
            } then next
        }
        return found.sortedWith(order).let { if (limit != null) it.take(limit.toInt()) else it }
    }

    private val Direction.sign get() = if (this == Direction.DESCENDING) -1 else 1

    private fun snapshotOf(found: List<Doc>) = QuerySnapshot(
        found.map { (path, fields) -> DocumentSnapshot(DocumentReference(firestore, path), fields) }
    )
}

class CollectionReference internal constructor(
    firestore: FirebaseFirestore,
    val path: String
) : Query(firestore, path) {

    val id: String get() = path.substringAfterLast('/')

    /** A reference to a new document with a random 20-character id. */
    fun document(): DocumentReference = document(List(20) { ID_CHARS.random() }.joinToString(""))

    fun document(documentPath: String): DocumentReference =
        DocumentReference(firestore, checkPath("$path/$documentPath", document = true))

    private companion object {
        const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    }
}

/** Refuses empty segments, and paths with the wrong number of segments for a document or collection. */
internal fun checkPath(path: String, document: Boolean): String {
    val segments = path.split('/')
    require(segments.none { it.isEmpty() } && segments.size % 2 == (if (document) 0 else 1)) {
        "Invalid ${if (document) "document" else "collection"} path '$path'"
    }
    return path
}
