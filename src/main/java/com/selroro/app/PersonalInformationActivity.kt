/*
 * Shows the signed-in user's name, email and photo, each written to both a header and an account
 * section, and offers back and logout buttons. The auth user's values are shown first, then
 * replaced field by field from the Firestore "users" document when it exists. Photos download on a
 * plain background thread and are posted to the UI thread, where only the most recent requested
 * URL may set the image. Views must be bound before loading because the loading code writes
 * straight into them. With no signed-in user, or after logout, the screen hands over to the login
 * screen and finishes.
 */
package com.selroro.app

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

class PersonalInformationActivity : AppCompatActivity() {

    private lateinit var auth: FirebaseAuth
    private lateinit var firestore: FirebaseFirestore

    private lateinit var personalProfileImage: ImageView
    private lateinit var personalName: TextView
    private lateinit var personalEmail: TextView

    private lateinit var accountName: TextView
    private lateinit var accountEmail: TextView

    private lateinit var backButton: TextView
    private lateinit var personalLogoutButton: TextView

    // The last requested photo; an earlier download that finishes later is not shown.
    private var profileImageUrl = ""

    /**
     * The order matters: initViews binds the lateinit views that loadUserInformation writes into,
     * so swapping these calls would throw on first access.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_personal_information)

        auth = FirebaseAuth.getInstance()
        firestore = FirebaseFirestore.getInstance()

        initViews()
        loadUserInformation()
        setupButtons()
    }

    private fun initViews() {
        personalProfileImage = findViewById(R.id.personalProfileImage)
        personalName = findViewById(R.id.personalName)
        personalEmail = findViewById(R.id.personalEmail)

        accountName = findViewById(R.id.accountName)
        accountEmail = findViewById(R.id.accountEmail)

        backButton = findViewById(R.id.backButton)
        personalLogoutButton = findViewById(R.id.personalLogoutButton)
    }

    private fun loadUserInformation() {
        val user = auth.currentUser

        // With nobody signed in, the screen redirects at once, and no view or Firestore work
        // follows.
        if (user == null) {
            goToLogin()
            return
        }

        val uid = user.uid

        // A missing display name becomes a fixed placeholder, while a missing email or photo
        // becomes empty text; an empty photo URL skips the download.
        val authName = user.displayName ?: "KING11S User"
        val authEmail = user.email ?: ""
        val authPhotoUrl = user.photoUrl?.toString() ?: ""

        personalName.text = authName
        accountName.text = authName

        personalEmail.text = authEmail
        accountEmail.text = authEmail

        if (authPhotoUrl.isNotEmpty()) {
            loadProfileImage(authPhotoUrl)
        }

        // The read is asynchronous. Until it returns, the auth values stay on screen, and Firebase
        // runs these listeners on the main thread, so they may touch views.
        firestore.collection("users")
            .document(uid)
            .get()
            .addOnSuccessListener { document ->

                if (!document.exists()) {
                    // A missing document leaves the auth values in place.
                    return@addOnSuccessListener
                }

                // Each field falls back on its own. For example, a document with only a name keeps
                // the auth email and photo. A stored photo URL starts a second download that
                // supersedes the auth one.
                val firestoreName = document.getString("name") ?: authName
                val firestoreEmail = document.getString("email") ?: authEmail
                val firestorePhotoUrl = document.getString("photoUrl") ?: authPhotoUrl

                personalName.text = firestoreName
                accountName.text = firestoreName

                personalEmail.text = firestoreEmail
                accountEmail.text = firestoreEmail

                if (firestorePhotoUrl.isNotEmpty()) {
                    loadProfileImage(firestorePhotoUrl)
                }
            }
            .addOnFailureListener {
                // On failure, the auth values stay shown, and the toast gives the exception's
                // message or a fixed fallback.
                Toast.makeText(
                    this,
                    it.message ?: "Unable to load profile",
                    Toast.LENGTH_SHORT
                ).show()
            }
    }

    /**
     * The URL is recorded on the calling thread before the worker starts, so a later call always
     * overwrites it before its own result can arrive.
     */
    private fun loadProfileImage(imageUrl: String) {
        profileImageUrl = imageUrl
        thread {
            try {
                val url = URL(imageUrl)
                val connection = url.openConnection() as HttpURLConnection

                // Ten-second connect and read limits bound how long the worker thread can block on
                // a slow host.
                connection.connectTimeout = 10000
                connection.readTimeout = 10000
                connection.doInput = true

                // The stream is closed and the connection released even when connecting or reading
                // throws.
                val bitmap = try {
                    connection.connect()
                    connection.inputStream.use { BitmapFactory.decodeStream(it) }
                } finally {
                    connection.disconnect()
                }

                // decodeStream yields null for data that is not a decodable image, and then
                // nothing is posted.
                if (bitmap != null) {
                    runOnUiThread {
                        // The check runs on the UI thread, where profileImageUrl is written. If
                        // the auth URL A finishes after the Firestore URL B, A no longer matches,
                        // so B's image is kept.
                        if (imageUrl == profileImageUrl) personalProfileImage.setImageBitmap(bitmap)
                    }
                }
            } catch (e: Exception) {
                // Keep default icon if image loading fails
            }
        }
    }

    private fun setupButtons() {
        backButton.setOnClickListener {
            finish()
        }

        personalLogoutButton.setOnClickListener {
            logoutUser()
        }
    }

    /**
     * Signing out before navigating means the login screen starts with no current user.
     */
    private fun logoutUser() {
        auth.signOut()

        Toast.makeText(this, "Logged out successfully", Toast.LENGTH_SHORT).show()

        goToLogin()
    }

    /**
     * Clearing the task removes this screen and anything beneath it, so Back from login cannot
     * return to a signed-in view.
     */
    private fun goToLogin() {
        val intent = Intent(this, LoginActivity::class.java)
        intent.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

        startActivity(intent)
        finish()
    }
}
