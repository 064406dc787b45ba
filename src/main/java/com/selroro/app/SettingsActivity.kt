/*
 * Settings screen that shows two on/off preferences, keeps them in a private SharedPreferences
 * file, and links to the policy and terms screens and to sign-out. onCreate binds the views, fills
 * the switches from stored values, then attaches listeners. A switch change writes the new value
 * and shows a toast. Tapping a row only flips its switch, so the same save path runs. Logging out
 * signs the user out of Firebase Auth and restarts at the login screen in a fresh task.
 */
package com.selroro.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Switch
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.auth.FirebaseAuth

class SettingsActivity : AppCompatActivity() {

    /**
     * Obtained in onCreate and used only by logoutUser to sign out.
     */
    private lateinit var firebaseAuth: FirebaseAuth

    private lateinit var backButton: View
    /**
     * Row containers around each switch; clicking one flips the matching switch instead of saving
     * directly.
     */
    private lateinit var notificationsSetting: View
    private lateinit var vibrationSetting: View
    private lateinit var notificationsSwitch: Switch
    private lateinit var vibrationSwitch: Switch
    private lateinit var privacyPolicyOption: View
    private lateinit var termsOption: View
    private lateinit var logoutOption: View

    /**
     * File name and keys shared by loadSettings and both save methods; renaming any of them means
     * earlier stored values are no longer found, so the switches fall back to their defaults.
     */
    private val prefsName = "KING11S_SETTINGS"
    private val notificationsKey = "notifications_enabled"
    private val vibrationKey = "vibration_enabled"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings)

        firebaseAuth = FirebaseAuth.getInstance()

        // Order matters: views must be bound before loadSettings touches them. The switches are
        // also filled before any listener exists, so the initial values are not written back or
        // announced with a toast.
        initViews()
        loadSettings()
        setupClicks()
    }

    private fun initViews() {
        backButton = findViewById(R.id.backButton)

        notificationsSetting = findViewById(R.id.notificationsSetting)
        vibrationSetting = findViewById(R.id.vibrationSetting)

        notificationsSwitch = findViewById(R.id.notificationsSwitch)
        vibrationSwitch = findViewById(R.id.vibrationSwitch)

        privacyPolicyOption = findViewById(R.id.privacyPolicyOption)
        termsOption = findViewById(R.id.termsOption)
        logoutOption = findViewById(R.id.logoutOption)
    }

    private fun loadSettings() {
        val prefs = getSharedPreferences(prefsName, MODE_PRIVATE)

        // A missing key defaults to true, so on first launch both switches show as enabled.
        notificationsSwitch.isChecked =
            prefs.getBoolean(notificationsKey, true)

        vibrationSwitch.isChecked =
            prefs.getBoolean(vibrationKey, true)
    }

    private fun setupClicks() {
        backButton.setOnClickListener {
            finish()
        }

        notificationsSwitch.setOnCheckedChangeListener { _, isChecked ->
            saveNotificationSetting(isChecked)

            if (isChecked) {
                Toast.makeText(this, "Notifications enabled", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "Notifications disabled", Toast.LENGTH_SHORT).show()
            }
        }

        notificationsSetting.setOnClickListener {
            // Setting isChecked fires the switch's change listener, which performs the save and
            // the toast.
            notificationsSwitch.isChecked = !notificationsSwitch.isChecked
        }

        vibrationSwitch.setOnCheckedChangeListener { _, isChecked ->
            saveVibrationSetting(isChecked)

            if (isChecked) {
                Toast.makeText(this, "Vibration enabled", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "Vibration disabled", Toast.LENGTH_SHORT).show()
            }
        }

        vibrationSetting.setOnClickListener {
            vibrationSwitch.isChecked = !vibrationSwitch.isChecked
        }

        privacyPolicyOption.setOnClickListener {
            startActivity(
                Intent(this, PrivacyPolicyActivity::class.java)
            )
        }

        termsOption.setOnClickListener {
            startActivity(
                Intent(this, TermsConditionsActivity::class.java)
            )
        }

        logoutOption.setOnClickListener {
            logoutUser()
        }
    }

    private fun saveNotificationSetting(enabled: Boolean) {
        // apply() queues the write asynchronously and reports no failure to the caller.
        getSharedPreferences(prefsName, MODE_PRIVATE)
            .edit()
            .putBoolean(notificationsKey, enabled)
            .apply()
    }

    private fun saveVibrationSetting(enabled: Boolean) {
        getSharedPreferences(prefsName, MODE_PRIVATE)
            .edit()
            .putBoolean(vibrationKey, enabled)
            .apply()
    }

    private fun logoutUser() {
        firebaseAuth.signOut()

        Toast.makeText(this, "Logged out successfully", Toast.LENGTH_SHORT).show()

        val intent = Intent(this, LoginActivity::class.java)
        // Clearing the task removes this screen and everything beneath it, so Back from the login
        // screen cannot return to signed-in screens.
        intent.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

        startActivity(intent)
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back just closes the screen; nothing else needs saving because each switch change is
        // stored as it happens.
        finish()
    }
}
