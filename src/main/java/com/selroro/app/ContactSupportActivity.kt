/*
 * Lets the user leave the screen or open an email app addressed to the support mailbox with a
 * prefilled subject. The buttons are bound in onCreate after the layout is set. If no app can
 * handle the email request, a long toast says so and the screen stays open.
 */
package com.selroro.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class ContactSupportActivity : AppCompatActivity() {

    private val supportEmail = "support@helpdesk.example"
    private lateinit var sendEmailButton: View
    private lateinit var backButton: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout has to be set first, because the findViewById calls below search it and the
        // lateinit fields must be assigned before any click.
        setContentView(R.layout.activity_contact_support)

        sendEmailButton = findViewById(R.id.sendEmailButton)
        backButton = findViewById(R.id.backButton)

        backButton.setOnClickListener {
            finish()
        }

        sendEmailButton.setOnClickListener {
            openEmailComposer()
        }
    }

    private fun openEmailComposer() {
        // ACTION_SENDTO with a mailto URI only matches apps that handle email, and the address
        // comes from supportEmail.
        val emailIntent = Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.parse("mailto:$supportEmail")
            putExtra(Intent.EXTRA_SUBJECT, "KING11S Support")
        }

        try {
            startActivity(emailIntent)
        } catch (e: Exception) {
            Toast.makeText(this, "No email app found on this device", Toast.LENGTH_LONG).show()
        }
    }
}
