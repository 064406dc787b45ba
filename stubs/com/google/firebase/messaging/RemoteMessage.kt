// Stand-in for Firebase Cloud Messaging's RemoteMessage: the data payload of a received message.
package com.google.firebase.messaging

class RemoteMessage(data: Map<String, String>) {
    val data: Map<String, String> = data.toMap()
}
