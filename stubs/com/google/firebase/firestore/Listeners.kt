// Stand-in for Firebase Cloud Firestore's listener types: EventListener and ListenerRegistration.
package com.google.firebase.firestore

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}
