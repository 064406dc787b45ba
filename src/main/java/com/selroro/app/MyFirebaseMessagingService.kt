/*
 * Handles Firebase Cloud Messaging events: new tokens are handed to FcmTokenHelper, and data
 * messages become high-priority reminder notifications. onMessageReceived reads match number,
 * minutes left, title and body from the data map and fills in defaults. It then calls
 * showNotification, which makes sure the channel exists before posting a notification that opens
 * MainActivity. The request code and notification ID use the same match-times-100-plus-minutes
 * formula as MatchReminderScheduler.
 */
package com.selroro.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        FcmTokenHelper.saveToken(applicationContext, token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        // Missing or non-numeric values become 0, which later selects the generic text and a
        // time-based notification ID.
        val matchNumber = remoteMessage.data["matchNumber"]?.toIntOrNull() ?: 0
        val minutesLeft = remoteMessage.data["minutesLeft"]?.toIntOrNull() ?: 0

        // A missing or blank title falls back to the app name.
        val title = remoteMessage.data["title"]
            ?.takeIf { it.isNotBlank() }
            ?: "KING11S"

        val body = remoteMessage.data["body"]

        // A non-blank body from the server is shown as sent; only otherwise is text built from
        // minutesLeft.
        if (!body.isNullOrBlank()) {
            showNotification(title, body, matchNumber, minutesLeft)
            return
        }

        // Only 30, 15 and 5 get a countdown sentence; 0 or any other value gets the general
        // reminder.
        val generatedBody = when (minutesLeft) {
            30 -> "Only 30 minutes left to make your prediction."
            15 -> "Only 15 minutes left to make your prediction."
            5 -> "Only 5 minutes left to make your prediction."
            else -> "Your match is starting soon. Come and make your prediction."
        }

        showNotification(title, generatedBody, matchNumber, minutesLeft)
    }

    private fun createNotificationChannel() {
        // Channels exist only from Android 8.0; on older versions this step is skipped and
        // NotificationCompat ignores the channel ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            val existingChannel =
                notificationManager.getNotificationChannel(CHANNEL_ID)

            // Android fixes a channel's sound and importance once it is created, so these settings
            // take effect only the first time this ID is created.
            if (existingChannel == null) {
                // The sound is the app's raw resource, addressed by package name and resource ID.
                val soundUri =
                    Uri.parse("android.resource://$packageName/${R.raw.prediction_reminder}")

                val audioAttributes =
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()

                val channel =
                    NotificationChannel(
                        CHANNEL_ID,
                        CHANNEL_NAME,
                        NotificationManager.IMPORTANCE_HIGH
                    ).apply {
                        description = "KING11S match prediction reminders"
                        enableVibration(true)
                        setSound(soundUri, audioAttributes)
                        enableLights(true)
                    }

                notificationManager.createNotificationChannel(channel)
            }
        }
    }

    private fun showNotification(
        title: String,
        body: String,
        matchNumber: Int,
        minutesLeft: Int
    ) {
        createNotificationChannel()

        val intent =
            Intent(this, MainActivity::class.java).apply {
                // NEW_TASK is needed to start an activity from a service; CLEAR_TOP removes
                // activities above an existing MainActivity.
                flags =
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
            }

        // Example: match 7 with 5 minutes left gives 705.
        val requestCode = matchNumber * 100 + minutesLeft

        // coerceAtLeast(1) lifts zero or negative codes to 1, so all such messages share one
        // PendingIntent.
        val pendingIntent =
            PendingIntent.getActivity(
                this,
                requestCode.coerceAtLeast(1),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or
                        PendingIntent.FLAG_IMMUTABLE
            )

        val notification =
            NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(
                    NotificationCompat
                        .BigTextStyle()
                        .bigText(body)
                )
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build()

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // With both values positive, a repeat for the same match and offset replaces the earlier
        // notification. Otherwise the truncated current time gives an ID that usually differs, so
        // the notification posts separately.
        val notificationId =
            if (matchNumber > 0 && minutesLeft > 0) {
                requestCode
            } else {
                System.currentTimeMillis().toInt()
            }

        notificationManager.notify(notificationId, notification)
    }

    companion object {
        private const val CHANNEL_ID = "king11s_match_reminders_v4"
        private const val CHANNEL_NAME = "KING11S Match Reminders"
    }
}
