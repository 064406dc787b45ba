package com.selroro.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the alarms MatchReminderScheduler sets and shows the reminder notification.
 */
class MatchReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        NotificationHelper.showMatchReminder(
            context,
            intent.getIntExtra("matchNumber", 0),
            intent.getIntExtra("minutesLeft", 0)
        )
    }
}
