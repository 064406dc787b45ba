// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a plain Android Service whose
// callbacks subclasses override. Nothing delivers messages here; tests may call the callbacks.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    open fun onNewToken(token: String) {}

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}
}
