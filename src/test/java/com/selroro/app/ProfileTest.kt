/*
 * Checks the profile tab and the personal information screen against the signed-in user and the
 * stored user document. It covers how stored fields are shown and formatted, what the profile
 * writes when the document is missing, and how usernames and balances come out of odd input. It
 * also checks where each option leads. Both logout paths must sign out, toast, and start the login
 * screen in a fresh task while finishing the current screen.
 */
package com.selroro.app

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric

/** Jobs 16 (ProfileFragment) and 17 (PersonalInformationActivity). */
class ProfileTest : AppTest() {

    private fun profile(): MainActivity = mainTab(R.id.nav_profile)

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.click(id: Int) {
        findViewById<android.view.View>(id).performClick()
        idle()
    }

    /**
     * Checks that the next started intent targets cls and carries every bit of flags; with the
     * default 0 only the class is checked.
     */
    private fun assertOpens(cls: Class<*>, flags: Int = 0) {
        val i = nextStarted()!!
        assertEquals(cls.name, i.component!!.className)
        assertEquals(flags, i.flags and flags)
    }

    /**
     * Both flags must be set on the login intent so it starts a new task with the old back stack
     * cleared.
     */
    private val clearTask = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

    private fun assertLoggedOut(a: Activity, toast: String) {
        assertNull(auth.currentUser)
        assertEquals(toast, lastToast())
        assertOpens(LoginActivity::class.java, clearTask)
        assertTrue(a.isFinishing)
    }

    @Test
    fun profileShowsStoredUserAndOpensItsOptions() {
        val uid = signIn()
        put("users/$uid", "name" to "Asha Rao", "username" to "asha", "location" to "Pune",
            "photoUrl" to "", "balance" to 1234.5)
        val a = profile()
        assertEquals("Asha Rao", a.text(R.id.profileName))
        assertEquals("@asha", a.text(R.id.profileUsername))
        assertEquals("📍 Pune", a.text(R.id.profileLocation))
        // Balances show with grouping and two decimals, and the text follows later updates to the
        // document, so 2000000 becomes ₹2,000,000.00.
        assertEquals("₹1,234.50", a.text(R.id.profileBalance))
        ref("users/$uid").update("balance", 2000000L)
        idle()
        assertEquals("₹2,000,000.00", a.text(R.id.profileBalance))
        // Drains intents already started so each assertOpens below sees only the one its click
        // caused.
        while (nextStarted() != null) Unit
        a.click(R.id.personalInfoOption)
        assertOpens(PersonalInformationActivity::class.java)
        a.click(R.id.helpSupportOption)
        assertOpens(ContactSupportActivity::class.java)
        a.click(R.id.settingsOption)
        assertOpens(SettingsActivity::class.java)
        val fm = a.supportFragmentManager
        // Bank details and refer options swap fragments inside the main screen instead of starting
        // an activity, and back returns to the profile.
        a.click(R.id.bankDetailsOption)
        assertTrue(fm.findFragmentById(R.id.nav_host_fragment) is WithdrawFragment)
        a.onBackPressedDispatcher.onBackPressed()
        idle()
        assertTrue(fm.findFragmentById(R.id.nav_host_fragment) is ProfileFragment)
        a.click(R.id.referEarnOption)
        assertTrue(fm.findFragmentById(R.id.nav_host_fragment) is ReferEarnFragment)
        a.onBackPressedDispatcher.onBackPressed()
        idle()
        a.click(R.id.logoutOption)
        assertLoggedOut(a, "Logged out")
    }

    @Test
    fun missingDocumentIsCreatedFromAuthAndShown() {
        // Unique per run; the local part mixes case, a dot, a hyphen, a digit and an underscore to
        // exercise username derivation.
        val email = "Mia.Kay-9_@m${System.nanoTime()}.example"
        val uid = signIn(email)
        val a = profile()
        val d = doc("users/$uid")!!
        assertEquals(uid, d["uid"])
        assertEquals(email, d["email"])
        // The local part is lowercased with its dot and hyphen removed, giving miakay9_. The
        // created document also gets India and a zero balance, and the default name is shown.
        assertEquals("miakay9_", d["username"])
        assertEquals("India", d["location"])
        assertEquals(0L, d["balance"])
        assertEquals("KING11S User", a.text(R.id.profileName))
        assertEquals("@miakay9_", a.text(R.id.profileUsername))
        assertEquals("📍 India", a.text(R.id.profileLocation))
        assertEquals("₹0.00", a.text(R.id.profileBalance))
    }

    @Test
    fun usernameDerivationAndBalanceParsing() {
        val uid = signIn("Zed@z${System.nanoTime()}.example")
        put("users/$uid", "name" to "x")
        val a = profile()
        // Each row holds a stored name, a stored email, a stored balance, the expected username
        // and the expected balance text. A non-empty stored email wins over the name, and accented
        // letters and spaces are dropped. A name with nothing left falls back to the default
        // username, while a null name and email fall back to the sign-in address. "12.5" parses,
        // but other text or a boolean shows ₹0.00.
        val cases = listOf(
            listOf("José Ñ_1", "", "12.5", "@jos1", "₹12.50"),
            listOf("Ana", "A.B-c_D@x.example", "abc", "@abc_d", "₹0.00"),
            listOf("Ñ é", "", true, "@king11suser", "₹0.00"),
            listOf(null, null, 7L, "@zed", "₹7.00"),
        )
        for ((name, email, balance, username, shown) in cases) {
            put("users/$uid", "name" to name, "email" to email, "balance" to balance, "photoUrl" to "")
            idle()
            assertEquals(username, a.text(R.id.profileUsername))
            assertEquals(shown, a.text(R.id.profileBalance))
            assertEquals(name ?: "KING11S User", a.text(R.id.profileName))
        }
        // The derived username is only displayed; it is not written back to the document.
        assertNull(doc("users/$uid")!!["username"])
    }

    private fun personal() =
        Robolectric.buildActivity(PersonalInformationActivity::class.java).setup().get()

    @Test
    fun personalInformationShowsAuthThenStoredValues() {
        val email = "ravi${System.nanoTime()}@p.example"
        val uid = signIn(email)
        // The first pass has no document, so the default name shows; the second has a stored name.
        // Email comes from sign-in both times.
        for (stored in listOf(null, "Ravi Kumar")) {
            if (stored != null) put("users/$uid", "name" to stored)
            val a = personal()
            idle()
            for (id in listOf(R.id.personalName, R.id.accountName)) assertEquals(stored ?: "KING11S User", a.text(id))
            for (id in listOf(R.id.personalEmail, R.id.accountEmail)) assertEquals(email, a.text(id))
        }
        // Once the document holds an email, the account email field shows it instead of the
        // sign-in address.
        put("users/$uid", "name" to "R", "email" to "stored@p.example")
        val b = personal()
        idle()
        assertEquals("stored@p.example", b.text(R.id.accountEmail))
        b.click(R.id.personalLogoutButton)
        assertLoggedOut(b, "Logged out successfully")
    }

    @Test
    fun personalInformationWithoutUserOpensLogin() {
        val a = personal()
        assertOpens(LoginActivity::class.java, clearTask)
        assertTrue(a.isFinishing)
    }
}
