/*
 * Posts match-reminder notifications with a custom raw sound on one high-importance channel.
 * showMatchReminder calls createChannel each time, so callers need not create the channel first.
 * On Android 8 and later the channel is created once and later calls return early. On older
 * versions there are no channels, and the builder's own sound and priority apply.
 */
package com.selroro.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat

object NotificationHelper {

    /**
     * A channel's sound and importance are fixed once it exists on a device, so changed settings
     * only take effect under a different ID.
     */
    private const val CHANNEL_ID = "match_reminders_v4"
    private const val CHANNEL_NAME = "Match Reminders"

    fun createChannel(context: Context) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val existingChannel = manager.getNotificationChannel(CHANNEL_ID)

        if (existingChannel != null) return

        val soundUri = Uri.parse(
            "android.resource://${context.packageName}/${R.raw.prediction_reminder}"
        )

        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH
        )

        channel.description = "KING11S match prediction reminders"
        channel.setSound(soundUri, audioAttributes)
        channel.enableVibration(true)

        manager.createNotificationChannel(channel)
    }

    fun showMatchReminder(
        context: Context,
        matchNumber: Int,
        minutesLeft: Int
    ) {

        createChannel(context)

        val soundUri = Uri.parse(
            "android.resource://${context.packageName}/${R.raw.prediction_reminder}"
        )

        val title = "KING11S • Match $matchNumber"

        val message =
            "Prediction ke liye $minutesLeft minutes remaining hain. Predict now!"

        // On Android 8 and later the channel's importance and sound govern, and the priority and
        // sound set on this builder apply only on older versions.
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setSound(soundUri)

        // For match 4 with 15 minutes left the id is 415. Posting the same pair again replaces the
        // earlier notification, and ids stay distinct while minutesLeft is between 0 and 99.
        val notificationId = (matchNumber * 100) + minutesLeft

        val manager = context.getSystemService(
            Context.NOTIFICATION_SERVICE
        ) as NotificationManager

        manager.notify(notificationId, builder.build())
    }
}
