/*
 * Schedules and cancels broadcast alarms to MatchReminderReceiver at fixed offsets before a match
 * start time. Both public methods loop over the same offset list and build each PendingIntent with
 * the request code from reminderRequestCode. That lets a cancel call match the alarms a schedule
 * call set. Scheduling the same match again replaces its alarms instead of stacking duplicates.
 */
package com.selroro.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

object MatchReminderScheduler {

    /**
     * Offsets in minutes before start; each gives one alarm and its own request code.
     */
    private val reminderMinutes = listOf(30, 15, 5)
    private const val MINUTE = 60_000L

    fun scheduleMatchReminders(
        context: Context,
        matchNumber: Int,
        startTimeMillis: Long
    ) {
        // A non-positive match number or start time schedules nothing.
        if (matchNumber <= 0 || startTimeMillis <= 0L) return

        val alarmManager =
            context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        reminderMinutes.forEach { minutesBefore ->

            val triggerAt =
                startTimeMillis - (minutesBefore * MINUTE)

            // Offsets already in the past are skipped: with the start 10 minutes away, only the
            // 5-minute alarm is set.
            if (triggerAt <= System.currentTimeMillis()) return@forEach

            val intent =
                Intent(context, MatchReminderReceiver::class.java).apply {
                    putExtra("matchNumber", matchNumber)
                    putExtra("minutesLeft", minutesBefore)
                }

            // FLAG_UPDATE_CURRENT refreshes the extras when a PendingIntent with this request code
            // already exists.
            val pendingIntent =
                PendingIntent.getBroadcast(
                    context,
                    reminderRequestCode(matchNumber, minutesBefore),
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or
                            PendingIntent.FLAG_IMMUTABLE
                )

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                // From Android 12, exact alarms need permission; without it the inexact call may
                // fire somewhat late.
                if (alarmManager.canScheduleExactAlarms()) {
                    alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        triggerAt,
                        pendingIntent
                    )
                } else {
                    alarmManager.setAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        triggerAt,
                        pendingIntent
                    )
                }

            } else {

                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    triggerAt,
                    pendingIntent
                )
            }
        }
    }

    fun cancelMatchReminders(
        context: Context,
        matchNumber: Int
    ) {
        val alarmManager =
            context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        // Extras are omitted because PendingIntent matching ignores them, so the same component
        // and request code find the scheduled alarm.
        reminderMinutes.forEach { minutesBefore ->

            val pendingIntent =
                PendingIntent.getBroadcast(
                    context,
                    reminderRequestCode(matchNumber, minutesBefore),
                    Intent(context, MatchReminderReceiver::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or
                            PendingIntent.FLAG_IMMUTABLE
                )

            alarmManager.cancel(pendingIntent)
        }
    }

    // Distinct request code per match and reminder offset
    private fun reminderRequestCode(
        matchNumber: Int,
        minutesBefore: Int
    ): Int {
        // Example: match 7 with the 15-minute offset gives 715.
        return (matchNumber * 100) + minutesBefore
    }
}
