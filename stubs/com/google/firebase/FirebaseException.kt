// Stand-in for Firebase's FirebaseException: the common base of the Firestore, Auth and Functions
// stand-in exceptions.
package com.google.firebase

open class FirebaseException(message: String) : Exception(message)
