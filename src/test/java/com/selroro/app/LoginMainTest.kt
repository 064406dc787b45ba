/*
 * Tests LoginActivity's routing and refusals and MainActivity's bottom tabs. submit fills both
 * fields, clicks one button and idles, so the auth call and Firestore work finish before the
 * asserts. Each test starts signed out with empty data, and mail keeps emails unique so a signup
 * is not refused as taken. The tab test walks every tab, reselects it and recreates the activity
 * to check which fragment instances survive.
 */
package com.selroro.app

import android.widget.Button
import android.widget.EditText
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.Timestamp
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric

/** Jobs 1 (LoginActivity) and 2 (MainActivity tabs and messaging token). */
class LoginMainTest : AppTest() {

    private fun mail() = "p${System.nanoTime()}@login.example"

    private fun login() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    private fun LoginActivity.submit(email: String, password: String, create: Boolean) {
        findViewById<EditText>(R.id.emailEditText).setText(email)
        findViewById<EditText>(R.id.passwordEditText).setText(password)
        findViewById<Button>(if (create) R.id.signupButton else R.id.loginButton).performClick()
        idle()
    }

    /**
     * The login activity must both start MainActivity and finish itself.
     */
    private fun assertOpensMain(a: LoginActivity) {
        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
        assertTrue(a.isFinishing)
    }

    @Test
    fun signedInUserGoesStraightToMain() {
        signIn()
        assertOpensMain(login())
    }

    @Test
    fun newAccountGetsProfileWithReferralCodeAndSeesReferralScreen() {
        val a = login()
        // The mixed case, dot and underscore in the local part check the username rule:
        // "New.Player_1" becomes "newplayer_1".
        val email = "New.Player_1@n${System.nanoTime()}.example"
        a.submit(email, "secret1", create = true)
        val uid = auth.currentUser!!.uid
        val d = doc("users/$uid")!!
        // The referral code must be "K11" followed by seven uppercase hex digits.
        assertTrue(d["referralCode"] as String, (d["referralCode"] as String).matches(Regex("K11[0-9A-F]{7}")))
        assertEquals(uid, d["uid"])
        assertEquals("KING11S User", d["name"])
        assertEquals(email, d["email"])
        assertEquals("", d["photoUrl"])
        assertEquals("India", d["location"])
        assertEquals("newplayer_1", d["username"])
        // The zeroed counters come back from Firestore as Long, hence 0L.
        for (k in listOf("balance", "matchesPlayed", "matchesWon", "totalWinnings")) assertEquals(k, 0L, d[k])
        assertTrue(d["createdAt"] is Timestamp && d["lastLoginAt"] is Timestamp)
        assertTrue(a.supportFragmentManager.findFragmentById(R.id.loginBackground) is ReferralCodeFragment)
        assertEquals(android.view.View.GONE, a.findViewById<android.view.View>(R.id.loginCard).visibility)
        // The referral screen stays in place and no activity is started.
        assertNull(nextStarted())
    }

    @Test
    fun existingAccountOpensMain() {
        val email = mail()
        val uid = signIn(email)
        put("users/$uid", "name" to "Old", "referralCode" to "K11OLD0001")
        auth.signOut()
        val a = login()
        a.submit(email, "secret1", create = false)
        assertOpensMain(a)
        // Signing in leaves an existing profile exactly as stored, with no field added or changed.
        assertEquals(mapOf("name" to "Old", "referralCode" to "K11OLD0001"), doc("users/$uid"))
    }

    @Test
    fun refusals() {
        val taken = mail()
        signIn(taken)
        auth.signOut()
        val a = login()
        val emailField = a.findViewById<EditText>(R.id.emailEditText)
        val passField = a.findViewById<EditText>(R.id.passwordEditText)
        // Whitespace-only email is trimmed to empty, so the field error is set and no user is
        // signed in.
        a.submit("  ", "secret1", create = false)
        assertEquals("Enter email", emailField.error)
        a.submit("x@y.example", "", create = true)
        assertEquals("Enter password", passField.error)
        assertNull(auth.currentUser)
        // The expected text is the failed call's exception message; a null entry stands for "No
        // account exists for email".
        val cases = listOf(
            Triple(taken, false, "Wrong password for $taken"),
            Triple("nobody${System.nanoTime()}@x.example", false, null),
            Triple(taken, true, "An account already exists for $taken"),
        )
        for ((email, create, msg) in cases) {
            a.submit(email, if (create) "secret1" else "wrong", create)
            assertEquals(msg ?: "No account exists for $email", lastToast())
            // After every failure both buttons are enabled again, nobody is signed in and nothing
            // is started.
            assertTrue(a.findViewById<Button>(R.id.loginButton).isEnabled)
            assertTrue(a.findViewById<Button>(R.id.signupButton).isEnabled)
            assertNull(auth.currentUser)
            assertNull(nextStarted())
        }
    }

    /**
     * Each entry pairs a tab item with its fragment tag and class; home comes last, so the loop
     * ends where it began.
     */
    private val tabs = listOf(
        Triple(R.id.nav_matches, "matches", MyMatchesFragment::class.java),
        Triple(R.id.nav_wallet, "wallet", WalletFragment::class.java),
        Triple(R.id.nav_Refer, "Refer & Earn", ReferEarnFragment::class.java),
        Triple(R.id.nav_profile, "profile", ProfileFragment::class.java),
        Triple(R.id.nav_home, "home", HomeFragment::class.java),
    )

    @Test
    fun tabsSwapKeepOnReselectAndSurviveRecreation() {
        val uid = signIn()
        put("users/$uid", "name" to "Tab")
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        // Starting MainActivity stores the messaging token in the user's fcmToken field.
        assertEquals(FirebaseMessaging.getInstance().token.result, doc("users/$uid")!!["fcmToken"])
        val nav = { c.get().findViewById<BottomNavigationView>(R.id.bottomNav) }
        val shown = { c.get().supportFragmentManager.findFragmentById(R.id.nav_host_fragment) }
        assertTrue(shown() is HomeFragment)
        for ((id, tag, cls) in tabs) {
            nav().selectedItemId = id
            idle()
            val f = shown()!!
            assertTrue(tag, cls.isInstance(f))
            assertSame(f, c.get().supportFragmentManager.findFragmentByTag(tag))
            // Selecting the current tab again keeps the same fragment instance.
            nav().selectedItemId = id
            idle()
            assertSame(f, shown())
            if (tag == "home") continue
            // After recreation the selected tab is restored, and reselecting it keeps the restored
            // fragment.
            c.recreate()
            idle()
            assertEquals(id, nav().selectedItemId)
            val restored = shown()!!
            assertTrue(cls.isInstance(restored))
            nav().selectedItemId = id
            idle()
            assertSame(restored, shown())
        }
    }
}
