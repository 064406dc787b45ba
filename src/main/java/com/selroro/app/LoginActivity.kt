/*
 * Signs a user in, or creates an account, with email and password, then routes them by whether
 * users/{uid} exists. An existing profile leads to MainActivity. A missing one is written with a
 * fresh referral code, and ReferralCodeFragment then replaces the login card. onCreate wires both
 * buttons to signIn with a flag. signIn checks the fields, disables the buttons and runs the auth
 * call and the Firestore read and write in one lifecycle coroutine. Any failure re-enables the
 * buttons and shows the exception message as a toast.
 */
package com.selroro.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * The launcher. A signed-in user goes straight to MainActivity. Otherwise an email and password
 * sign in or create an account, and a user whose profile document does not exist yet gets one and
 * is offered ReferralCodeFragment, whose apply and skip both open MainActivity.
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var emailEditText: EditText
    private lateinit var passwordEditText: EditText
    private lateinit var loginButton: Button
    private lateinit var signupButton: Button

    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Checked before setContentView so a signed-in user never sees the form; the return
        // matters because the lateinit views are never assigned on this path.
        if (auth.currentUser != null) {
            openMainActivity()
            return
        }

        setContentView(R.layout.activity_login)

        emailEditText = findViewById(R.id.emailEditText)
        passwordEditText = findViewById(R.id.passwordEditText)
        loginButton = findViewById(R.id.loginButton)
        signupButton = findViewById(R.id.signupButton)

        loginButton.setOnClickListener { signIn(createAccount = false) }
        signupButton.setOnClickListener { signIn(createAccount = true) }
    }

    private fun signIn(createAccount: Boolean) {
        // Only the email is trimmed, so "  " counts as empty and gets the error, while spaces in a
        // password are kept.
        val email = emailEditText.text.toString().trim()
        val password = passwordEditText.text.toString()

        if (email.isEmpty()) {
            emailEditText.error = "Enter email"
            return
        }

        if (password.isEmpty()) {
            passwordEditText.error = "Enter password"
            return
        }

        // Both buttons stay disabled while the request runs, so one tap signs in once.
        setButtonsEnabled(false)

        // The coroutine is tied to the activity's lifecycle, so it is cancelled if the activity is
        // destroyed mid-request.
        lifecycleScope.launch {
            try {
                val result = if (createAccount) {
                    auth.createUserWithEmailAndPassword(email, password).await()
                } else {
                    auth.signInWithEmailAndPassword(email, password).await()
                }

                // A null user is thrown into the catch below, so it ends in the same toast and
                // re-enabled buttons as any auth failure.
                val user = result.user ?: throw Exception("Sign in failed")
                val userRef = db.collection("users").document(user.uid)

                // The existence of the profile document, not createAccount, picks the path, so a
                // sign-in whose account has no profile also gets one.
                if (userRef.get().await().exists()) {
                    openMainActivity()
                    return@launch
                }

                // The referral code is added to the map before the single set call, so the profile
                // is written in one step.
                val userData = ProfileFragment.newUserData(user.uid, user)
                userData["referralCode"] = ReferralCodeHelper.generate()
                userRef.set(userData).await()

                // Neither success path re-enables the buttons: one finishes the activity and the
                // other hides the form.
                showReferralCode()
            } catch (e: Exception) {
                setButtonsEnabled(true)

                Toast.makeText(
                    this@LoginActivity,
                    e.message ?: "Sign in failed",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    private fun showReferralCode() {
        findViewById<View>(R.id.loginCard).visibility = View.GONE

        supportFragmentManager.beginTransaction()
            .replace(R.id.loginBackground, ReferralCodeFragment())
            .commit()
    }

    private fun setButtonsEnabled(enabled: Boolean) {
        loginButton.isEnabled = enabled
        signupButton.isEnabled = enabled
    }

    private fun openMainActivity() {
        startActivity(Intent(this, MainActivity::class.java))
        // finish removes the login screen, so Back from MainActivity does not return to it.
        finish()
    }
}
