/*
 * Shows the terms and conditions layout; both the on-screen back control and the system back
 * action just finish the activity, with no other handling.
 */
package com.selroro.app

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity

class TermsConditionsActivity : AppCompatActivity() {

    private lateinit var backButton: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_terms_conditions)

        backButton = findViewById(R.id.backButton)

        backButton.setOnClickListener {
            finish()
        }
    }

    override fun onBackPressed() {
        finish()
    }
}
