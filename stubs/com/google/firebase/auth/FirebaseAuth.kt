// Stand-in for Firebase Authentication: email/password accounts kept in memory for the process,
// and the signed-in user. Only the members this app calls.
package com.google.firebase.auth

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.util.Locale

class FirebaseAuth private constructor() {

    private class Account(val user: FirebaseUser, val password: String)

    private val accounts = HashMap<String, Account>() // by lower-case email

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    /** Makes a new account with a random uid and signs it in; fails if the email is taken. */
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> =
        synchronized(accounts) {
            val key = email.lowercase(Locale.ROOT)
            if (key in accounts) {
                return fail("ERROR_EMAIL_ALREADY_IN_USE", "An account already exists for $email")
            }
            val uid = List(28) { UID_CHARS.random() }.joinToString("")
            val user = FirebaseUser(uid, email, displayName = null, photoUrl = null)
            accounts[key] = Account(user, password)
            signIn(user)
        }

    /** Signs in an existing account; an unknown email or a wrong password is refused. */
    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> =
        synchronized(accounts) {
            val account = accounts[email.lowercase(Locale.ROOT)]
                ?: return fail("ERROR_USER_NOT_FOUND", "No account exists for $email")
            if (account.password != password) {
                return fail("ERROR_WRONG_PASSWORD", "Wrong password for $email")
            }
            signIn(account.user)
        }

    fun signOut() {
        currentUser = null
    }

    private fun signIn(user: FirebaseUser): Task<AuthResult> {
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    private fun fail(code: String, message: String): Task<AuthResult> =
        Tasks.forException(FirebaseAuthException(code, message))

    companion object {
        private const val UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class FirebaseUser internal constructor(
    val uid: String,
    val email: String?,
    val displayName: String?,
    val photoUrl: Uri?
)

class AuthResult internal constructor(val user: FirebaseUser?)

class FirebaseAuthException(val errorCode: String, message: String) : FirebaseException(message)
