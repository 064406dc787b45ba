/*
 * Shows the static privacy policy layout, and both its own back button and the system back action
 * simply finish the screen.
 */
package com.selroro.app

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity

class PrivacyPolicyActivity : AppCompatActivity() {

    private lateinit var backButton: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_policy)

        backButton = findViewById(R.id.backButton)

        backButton.setOnClickListener {
            finish()
        }
    }

    /**
     * Finishing directly keeps system back equal to the on-screen button.
     */
    override fun onBackPressed() {
        finish()
    }
}
