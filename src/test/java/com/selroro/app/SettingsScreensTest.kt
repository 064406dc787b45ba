/*
 * Exercises the settings, support, policy and OTP screens through their views. Setting switches
 * are saved to a shared preferences file and read back by new instances, and rows start the policy
 * screens or log out. The support button builds a mail intent, or toasts when nothing handles it,
 * and the policy screens close on back. The OTP screen checks input, runs its resend countdown on
 * the main looper and restarts it on resend.
 */
package com.selroro.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Jobs 18 (SettingsActivity), 19 (support, privacy, terms) and 20 (OtpActivity). */
class SettingsScreensTest : AppTest() {

    private fun <T : Activity> start(cls: Class<T>, intent: Intent? = null) =
        Robolectric.buildActivity(cls, intent).setup().get()

    private fun Activity.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    private fun Activity.checked(id: Int) = findViewById<Switch>(id).isChecked

    private fun opened() = nextStarted()!!.component!!.className

    /**
     * The preferences file the settings screen writes, read here to check what was saved.
     */
    private val prefs get() = app.getSharedPreferences("KING11S_SETTINGS", Context.MODE_PRIVATE)

    @Test
    fun settingsSwitchesPersistAndRowsOpenScreens() {
        val a = start(SettingsActivity::class.java)
        // Both switches start on when nothing has been saved.
        assertTrue(a.checked(R.id.notificationsSwitch) && a.checked(R.id.vibrationSwitch))
        // Clicking the whole row or the switch itself toggles the setting, saves it and toasts.
        a.click(R.id.notificationsSetting)
        assertFalse(a.checked(R.id.notificationsSwitch))
        assertEquals("Notifications disabled", lastToast())
        a.click(R.id.vibrationSwitch)
        assertEquals("Vibration disabled", lastToast())
        assertEquals(false, prefs.getBoolean("notifications_enabled", true))
        assertEquals(false, prefs.getBoolean("vibration_enabled", true))
        // A new instance reads the saved values: b starts with both off and turns them back on,
        // and c then sees both on.
        val b = start(SettingsActivity::class.java)
        assertFalse(b.checked(R.id.notificationsSwitch) || b.checked(R.id.vibrationSwitch))
        b.click(R.id.vibrationSetting)
        assertEquals("Vibration enabled", lastToast())
        b.click(R.id.notificationsSwitch)
        assertEquals("Notifications enabled", lastToast())
        val c = start(SettingsActivity::class.java)
        assertTrue(c.checked(R.id.notificationsSwitch) && c.checked(R.id.vibrationSwitch))
        c.click(R.id.privacyPolicyOption)
        assertEquals(PrivacyPolicyActivity::class.java.name, opened())
        c.click(R.id.termsOption)
        assertEquals(TermsConditionsActivity::class.java.name, opened())
        // A user is signed in first so that logout's sign-out can be checked.
        signIn()
        c.click(R.id.logoutOption)
        assertNull(auth.currentUser)
        assertEquals("Logged out successfully", lastToast())
        assertEquals(LoginActivity::class.java.name, opened())
        assertTrue(c.isFinishing)
    }

    @Test
    fun supportMailsOrToastsAndPolicyScreensClose() {
        val a = start(ContactSupportActivity::class.java)
        a.click(R.id.sendEmailButton)
        val mail = nextStarted()!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals(Uri.parse("mailto:support@helpdesk.example"), mail.data)
        assertEquals("KING11S Support", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        // From here on an intent that no activity resolves is not started, so the second tap finds
        // no mail app and toasts instead of leaving the screen.
        shadowOf(app).checkActivities(true)
        a.click(R.id.sendEmailButton)
        assertEquals("No email app found on this device", lastToast())
        assertFalse(a.isFinishing)
        for (cls in listOf(PrivacyPolicyActivity::class.java, TermsConditionsActivity::class.java, ContactSupportActivity::class.java)) {
            start(cls).apply { click(R.id.backButton) }.let { assertTrue(it.isFinishing) }
            // Contact support is only checked through its back button.
            if (cls != ContactSupportActivity::class.java)
                start(cls).apply { onBackPressedDispatcher.onBackPressed() }.let { assertTrue(it.isFinishing) }
        }
    }

    @Test
    fun otpChecksLengthRunsTimerAndResends() {
        val a = start(OtpActivity::class.java, Intent(app, OtpActivity::class.java).putExtra("mobile", "9876543210"))
        val text = { id: Int -> a.findViewById<TextView>(id) }
        val input = a.findViewById<EditText>(R.id.otpInput)
        // The countdown starts at 00:29, and the number is shown with +91 in front.
        assertEquals("Resend OTP in 00:29", text(R.id.otpTimer).text.toString())
        assertEquals("+91 9876543210", text(R.id.otpPhoneNumber).text.toString())
        // A blank entry and a five-digit one each set an error on the field instead of verifying.
        for ((typed, error) in listOf(" " to "Enter OTP", "12345" to "Enter valid 6 digit OTP")) {
            input.setText(typed)
            a.click(R.id.verifyOtpButton)
            assertEquals(error, input.error)
        }
        val looper = shadowOf(Looper.getMainLooper())
        assertEquals(View.GONE, text(R.id.resendOtpButton).visibility)
        // After 31 seconds of main-looper time the countdown has ended and resend is shown and
        // enabled.
        looper.idleFor(Duration.ofSeconds(31))
        assertEquals("Didn't receive OTP?", text(R.id.otpTimer).text.toString())
        assertTrue(text(R.id.resendOtpButton).isShown && text(R.id.resendOtpButton).isEnabled)
        input.setText("123456")
        // Resend clears the typed code, toasts, hides the button and restarts the countdown: still
        // hidden 29 seconds later, shown after 2 more.
        a.click(R.id.resendOtpButton)
        assertEquals("", input.text.toString())
        assertEquals("OTP resent", lastToast())
        assertEquals(View.GONE, text(R.id.resendOtpButton).visibility)
        looper.idleFor(Duration.ofSeconds(29))
        assertEquals(View.GONE, text(R.id.resendOtpButton).visibility)
        looper.idleFor(Duration.ofSeconds(2))
        assertTrue(text(R.id.resendOtpButton).isShown)
        a.click(R.id.changeNumberButton)
        assertTrue(a.isFinishing)
        // Without a mobile extra the number text is empty.
        assertEquals("", start(OtpActivity::class.java).findViewById<TextView>(R.id.otpPhoneNumber).text.toString())
    }
}
