/*
 * Exercises the messaging service, the reminder scheduler, its broadcast receiver and the
 * notification helper through Robolectric's notification and alarm shadows. Push payloads are
 * data-only maps, and each test reads back the posted notification's id and its title|text pair.
 * In every case checked, the id equals matchNumber × 100 + minutesLeft. Scheduling is checked
 * through each pending alarm's saved intent, keyed by minutesLeft, and firing one alarm shows the
 * reminder through the receiver.
 */
package com.selroro.app

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Jobs 21 (push messages, token) and 22 (match reminder alarms and notifications). */
class NotificationsTest : AppTest() {
    private val nm get() = app.getSystemService(NotificationManager::class.java)
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * Built lazily once per test instance, so only tests that use it create the service.
     */
    private val service by lazy { Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get() }
    private fun text(n: Notification) =
        "${n.extras.getCharSequence(Notification.EXTRA_TITLE)}|${n.extras.getCharSequence(Notification.EXTRA_TEXT)}"
    private fun shown() = nm.activeNotifications.associate { it.id to text(it.notification) }

    /**
     * Cancels earlier notifications so single() sees only the one this message posts.
     */
    private fun push(vararg data: Pair<String, String>): Pair<Int, String> {
        nm.cancelAll()
        service.onMessageReceived(RemoteMessage(mapOf(*data)))
        return nm.activeNotifications.single().let { it.id to text(it.notification) }
    }

    /**
     * Maps each alarm's minutesLeft to its match number and trigger time, and fails if any alarm
     * targets a component other than MatchReminderReceiver.
     */
    private fun reminders() = alarms.scheduledAlarms.associate {
        val i = shadowOf(it.operation).savedIntent
        assertEquals(MatchReminderReceiver::class.java.name, i.component!!.className)
        i.getIntExtra("minutesLeft", -1) to Pair(i.getIntExtra("matchNumber", -1), it.triggerAtTime)
    }

    @Test
    fun pushMessageIsShownAndNewTokenSavedForSignedInUser() {
        service.onMessageReceived(RemoteMessage(mapOf("title" to "Match 7", "body" to "Toss done",
            "matchNumber" to "7", "minutesLeft" to "30")))
        assertEquals(mapOf(730 to "Match 7|Toss done"), shown())
        // Push messages post on a different channel from the one the reminder receiver uses.
        assertEquals("king11s_match_reminders_v4", nm.activeNotifications[0].notification.channelId)

        // The token is stored only while a user is signed in; after sign-out, the stored value
        // stays tok-1.
        val uid = signIn()
        put("users/$uid", "name" to "Ravi")
        service.onNewToken("tok-1")
        idle()
        assertEquals("tok-1", doc("users/$uid")!!["fcmToken"])
        auth.signOut()
        service.onNewToken("tok-2")
        idle()
        assertEquals("tok-1", doc("users/$uid")!!["fcmToken"])
    }

    @Test
    fun generatedTextsTitleFallbackAndIds() {
        fun only(m: Int) = "Only $m minutes left to make your prediction."
        val soon = "Your match is starting soon. Come and make your prediction."
        // A blank or missing title falls back to the default; a missing or blank body gets a
        // minutes-specific text for 30, 15 and 5, and the generic text for other values such as 45
        // or an unparsable one.
        assertEquals(330 to "KING11S|${only(30)}", push("matchNumber" to "3", "minutesLeft" to "30"))
        assertEquals(315 to "KING11S|${only(15)}",
            push("matchNumber" to "3", "minutesLeft" to "15", "title" to " ", "body" to ""))
        assertEquals(305 to "T|${only(5)}", push("matchNumber" to "3", "minutesLeft" to "5", "title" to "T"))
        assertEquals(345 to "KING11S|$soon", push("matchNumber" to "3", "minutesLeft" to "45"))
        val noMinutes = push("matchNumber" to "7", "minutesLeft" to "x")
        assertEquals("KING11S|$soon", noMinutes.second)
        // When minutes or the match number cannot be read, the id is not computed as if that part
        // were zero.
        assertNotEquals(700, noMinutes.first)
        assertNotEquals(5, push("minutesLeft" to "5").first)
    }

    @Test
    fun remindersAreScheduledFiredAndCancelled() {
        // The match starts in one hour, so all three reminders at 30, 15 and 5 minutes before it
        // lie in the future.
        val start = System.currentTimeMillis() + 3_600_000
        MatchReminderScheduler.scheduleMatchReminders(app, 4, start)
        assertEquals(listOf(30, 15, 5).associateWith { 4 to start - it * 60_000L }, reminders())
        // The receiver must be declared so the alarm's broadcast can reach it.
        assertEquals(1, app.packageManager.queryBroadcastReceivers(Intent(app, MatchReminderReceiver::class.java), 0).size)

        // Firing the 30-minute alarm (start minus 1,800,000 ms) makes the receiver post id 430 on
        // the reminder channel.
        alarms.fireAlarm(alarms.scheduledAlarms.first { it.triggerAtTime == start - 1_800_000 })
        idle()
        assertEquals(mapOf(430 to "KING11S • Match 4|Prediction ke liye 30 minutes remaining hain. Predict now!"), shown())
        assertEquals("match_reminders_v4", nm.activeNotifications[0].notification.channelId)
        // A direct call adds id 405 next to 430 and reuses the single existing channel.
        NotificationHelper.showMatchReminder(app, 4, 5)
        assertEquals(listOf("match_reminders_v4"), nm.notificationChannels.map { it.id })
        assertEquals(setOf(430, 405), shown().keys)

        MatchReminderScheduler.cancelMatchReminders(app, 4)
        // Cancelling match 4 removes all three of its alarms.
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun pastRemindersAndInvalidInputsAreSkipped() {
        val now = System.currentTimeMillis()
        // With the start 10 minutes away, only the 5-minute reminder is still ahead; matches 0 and
        // -1 are rejected, and a start 5 minutes away puts its 5-minute reminder at now, which is
        // also skipped.
        MatchReminderScheduler.scheduleMatchReminders(app, 2, now + 10 * 60_000)
        MatchReminderScheduler.scheduleMatchReminders(app, 0, now + 3_600_000)
        MatchReminderScheduler.scheduleMatchReminders(app, -1, now + 3_600_000)
        MatchReminderScheduler.scheduleMatchReminders(app, 5, now + 5 * 60_000)
        assertEquals(mapOf(5 to (2 to now + 5 * 60_000L)), reminders())
    }
}
