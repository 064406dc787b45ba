// Stand-in for Firebase Cloud Firestore's snapshots: DocumentSnapshot and QuerySnapshot, each
// holding its own copy of the data it read. Only the members this app calls.
package com.google.firebase.firestore

class DocumentSnapshot internal constructor(
    val reference: DocumentReference,
    stored: Map<String, Any?>?
) {
    /** The document's fields, or null when it does not exist. */
    @Suppress("UNCHECKED_CAST")
    val data: Map<String, Any>? = encode(stored) as Map<String, Any>?

    val id: String get() = reference.id

    fun exists(): Boolean = data != null

    /** The value of a field (or dotted path "a.b"); null when missing. */
    fun get(field: String): Any? = data?.let { valueAt(it, field) }.takeIf { it !== Missing }

    fun getString(field: String): String? = get(field) as String?

    fun getLong(field: String): Long? = (get(field) as Number?)?.toLong()

    fun getDouble(field: String): Double? = (get(field) as Number?)?.toDouble()

    fun getBoolean(field: String): Boolean? = get(field) as Boolean?

    /** The fields set into a new instance of [valueType] (no-arg constructor); null when missing. */
    fun <T> toObject(valueType: Class<T>): T? = data?.let { mapToObject(it, valueType) }
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {

    val isEmpty: Boolean get() = documents.isEmpty()

    fun size(): Int = documents.size
}
