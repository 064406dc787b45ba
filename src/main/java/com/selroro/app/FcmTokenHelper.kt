package com.selroro.app

import android.content.Context
import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

object FcmTokenHelper {

    /**
     * Stores a new messaging token in users/{uid}.fcmToken, as MainActivity does at start. With
     * no signed-in user there is no document to update, so nothing is written.
     */
    fun saveToken(context: Context, token: String) {
        val user = FirebaseAuth.getInstance().currentUser ?: return

        FirebaseFirestore.getInstance()
            .collection("users")
            .document(user.uid)
            .update("fcmToken", token)
            .addOnFailureListener { e ->
                Log.e("FCM_DEBUG", "TOKEN SAVE FAILED", e)
            }
    }
}
