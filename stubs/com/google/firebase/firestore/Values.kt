// Stand-in for Firebase Cloud Firestore's value handling: how written values are stored, how
// writes change a document, how values compare, and how objects map to fields and back.
package com.google.firebase.firestore

import com.google.firebase.Timestamp
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.Date

/**
 * A value as Firestore stores it: whole numbers as Long, Float as Double, Date as Timestamp,
 * maps and lists as fresh copies, other objects as maps of their fields. Also deep-copies stored data.
 */
internal fun encode(value: Any?): Any? = when (value) {
    null, is String, is Boolean, is Long, is Double, is Timestamp, is FieldValue -> value
    is Int, is Short, is Byte -> (value as Number).toLong()
    is Float -> value.toDouble()
    is Date -> Timestamp(value)
    is Map<*, *> -> value.entries.associateTo(LinkedHashMap<String, Any?>()) { (k, v) ->
        k.toString() to encode(v)
    }
    is Iterable<*> -> value.map(::encode)
    is Array<*> -> value.map(::encode)
    else -> objectToMap(value)
}

/** The document that results from [write] on [old] (null: missing); FieldValues resolve here. */
internal fun applyWrite(old: Map<String, Any?>?, write: Write, now: Timestamp): Map<String, Any?> {
    val doc = LinkedHashMap(if (write.kind == Write.Kind.SET) emptyMap() else old.orEmpty())
    for ((key, value) in write.data) {
        if (write.kind != Write.Kind.UPDATE) {
            put(doc, key, value, write.kind == Write.Kind.MERGE, now)
            continue
        }
        // update: "a.b" changes field b inside map a
        var target: MutableMap<String, Any?> = doc
        val parts = key.split('.')
        for (part in parts.dropLast(1)) {
            @Suppress("UNCHECKED_CAST")
            val inner = LinkedHashMap((target[part] as? Map<String, Any?>).orEmpty())
            target[part] = inner
            target = inner
        }
        put(target, parts.last(), value, merge = false, now = now)
    }
    return doc
}

/** Stores [value] under [key]; with [merge], a map value merges into the map already there. */
private fun put(
    target: MutableMap<String, Any?>,
    key: String,
    value: Any?,
    merge: Boolean,
    now: Timestamp
) {
    target[key] = when (value) {
        is FieldValue.ServerTimestamp -> now
        is FieldValue.Increment -> {
            val base = target[key] as? Number ?: 0L
            if (base is Long && value.by is Long) base + value.by
            else base.toDouble() + value.by.toDouble()
        }
        is Map<*, *> -> {
            @Suppress("UNCHECKED_CAST")
            val inner = LinkedHashMap(if (merge) (target[key] as? Map<String, Any?>).orEmpty() else emptyMap())
            value.forEach { (k, v) -> put(inner, k as String, v, merge, now) }
            inner
        }
        else -> value
    }
}

/** Marks a field that is absent (as opposed to present with the value null). */
internal object Missing

/** The value at a field path such as "a" or "a.b"; [Missing] when absent. */
internal fun valueAt(fields: Map<String, Any?>, path: String): Any? =
    path.split('.').fold<String, Any?>(fields) { current, key ->
        if (current is Map<*, *> && current.containsKey(key)) current[key] else return Missing
    }

/** Query equality: numbers by value (5 == 5L == 5.0), anything else with equals ("5" != 5). */
internal fun sameValue(a: Any?, b: Any?): Boolean =
    if (a is Number && b is Number) compareStored(a, b) == 0 else a == b

/** Firestore's order: null, booleans, numbers, timestamps, strings, then everything else. */
internal fun compareStored(a: Any?, b: Any?): Int {
    val byType = typeRank(a).compareTo(typeRank(b))
    if (byType != 0) return byType
    return when {
        a is Long && b is Long -> a.compareTo(b)
        a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
        a is Boolean && b is Boolean -> a.compareTo(b)
        a is Timestamp && b is Timestamp -> a.compareTo(b)
        a is String && b is String -> a.compareTo(b)
        else -> 0
    }
}

private fun typeRank(v: Any?): Int = when (v) {
    null -> 0
    is Boolean -> 1
    is Number -> 2
    is Timestamp -> 3
    is String -> 4
    else -> 5
}

/** An object's declared instance fields, by name. */
internal fun objectToMap(obj: Any): Map<String, Any?> =
    fieldsOf(obj.javaClass).associateTo(LinkedHashMap()) { it.name to encode(it.get(obj)) }

/**
 * A new [type] (no-arg constructor) with each field set from the key of the same name; numbers are
 * converted to Int, Long or Double fields. Unknown keys are ignored; missing or null keys keep
 * the field's default.
 */
internal fun <T> mapToObject(fields: Map<String, Any?>, type: Class<T>): T {
    val obj = type.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
    for (field in fieldsOf(type)) {
        val value = fields[field.name] ?: continue
        val converted = when (field.type) {
            Int::class.javaPrimitiveType, Int::class.javaObjectType -> (value as? Number)?.toInt()
            Long::class.javaPrimitiveType, Long::class.javaObjectType -> (value as? Number)?.toLong()
            Double::class.javaPrimitiveType, Double::class.javaObjectType -> (value as? Number)?.toDouble()
            Boolean::class.javaPrimitiveType -> value as? Boolean
            else -> value.takeIf { field.type.isInstance(it) }
        } ?: throw RuntimeException(
            "Cannot map a ${value.javaClass.simpleName} to ${type.simpleName}.${field.name} " +
                "(${field.type.simpleName})"
        )
        field.set(obj, converted)
    }
    return obj
}

private fun fieldsOf(type: Class<*>): List<Field> =
    generateSequence<Class<*>>(type) { it.superclass }
        .takeWhile { it != Any::class.java }
        .flatMap { it.declaredFields.asSequence() }
        .filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic }
        .onEach { it.isAccessible = true }
        .toList()
