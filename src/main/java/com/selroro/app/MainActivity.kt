/*
 * Hosts five bottom-navigation screens in one container and swaps them by fragment tag. On start
 * it saves the signed-in user's messaging token and, on Android 13 and later, asks for
 * notification permission. activeFragmentTag is the shared state: showFragment always sets it,
 * showFragmentOnce skips the swap when the tapped tab is already shown, and after recreation it is
 * rebuilt from whichever tagged fragment is still attached. The navigation bar inset becomes the
 * bottom margin of the navigation view.
 */
package com.selroro.app

import android.Manifest
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging

class MainActivity : AppCompatActivity() {
    private lateinit var bottomNav: BottomNavigationView
    /**
     * Tag of the fragment in nav_host_fragment. The same strings, including "Refer & Earn", must
     * be used in the listener, the recreation lookup and the item mapping.
     */
    private var activeFragmentTag: String = "home"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        saveFcmToken()
        // POST_NOTIFICATIONS exists only from API 33 (TIRAMISU), so older devices skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1001)
        }

        // Runs before the assignment below, so setupEdgeToEdge looks up bottomNav itself.
        setupEdgeToEdge()
        bottomNav = findViewById(R.id.bottomNav)

        if (savedInstanceState == null) {
            showFragment(HomeFragment(), "home")
            // The item is selected before the listener is attached further down, so this only
            // highlights the tab and starts no second transaction.
            bottomNav.selectedItemId = R.id.nav_home
        } else {
            // If activity recreated, determine active tag from the fragments still attached
            activeFragmentTag =
                when {
                    // Checked in a fixed order, and the first tag found wins; if none is attached,
                    // home is assumed.
                    supportFragmentManager.findFragmentByTag("matches") != null -> "matches"
                    supportFragmentManager.findFragmentByTag("wallet") != null -> "wallet"
                    supportFragmentManager.findFragmentByTag("Refer & Earn") != null -> "Refer & Earn"
                    supportFragmentManager.findFragmentByTag("profile") != null -> "profile"
                    else -> "home"
                }
            bottomNav.selectedItemId =
                when (activeFragmentTag) {
                    "home" -> R.id.nav_home
                    "matches" -> R.id.nav_matches
                    "wallet" -> R.id.nav_wallet
                    "Refer & Earn" -> R.id.nav_Refer
                    "profile" -> R.id.nav_profile
                    else -> R.id.nav_home
                }
        }

        // Each tap builds a new fragment, but showFragmentOnce drops it without a transaction when
        // its tab is already active; returning true marks the item as selected.
        bottomNav.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_home -> { showFragmentOnce(HomeFragment(), "home"); true }
                R.id.nav_matches -> { showFragmentOnce(MyMatchesFragment(), "matches");true }
                R.id.nav_wallet ->{ showFragmentOnce(WalletFragment(), "wallet");true}
                R.id.nav_Refer ->{ showFragmentOnce(ReferEarnFragment(), "Refer & Earn");true}
                R.id.nav_profile -> { showFragmentOnce(ProfileFragment(), "profile"); true }
                else -> false
            }


        }
    }

    private fun saveFcmToken() {
        // Returns without doing anything when no user is signed in.
        val user = FirebaseAuth.getInstance().currentUser ?: return
        // The token is fetched asynchronously and then written to users/{uid}.fcmToken; update
        // fails if that document does not exist, and every failure is only logged.
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { token ->
                FirebaseFirestore.getInstance()
                    .collection("users")
                    .document(user.uid)
                    .update("fcmToken", token)
                    .addOnSuccessListener {
                        Log.d("FCM_DEBUG", "FCM TOKEN SAVED")
                    }
                    .addOnFailureListener { e ->
                        Log.e("FCM_DEBUG", "TOKEN SAVE FAILED", e)
                    }
            }
            .addOnFailureListener { e ->
                Log.e("FCM_DEBUG", "TOKEN FETCH FAILED", e)
            }
    }

    /**
     * Replaces the fragment without checking the current tag; it is used for the first screen,
     * where the default tag already equals "home".
     */
    private fun showFragment(fragment: Fragment, tag: String) {
        activeFragmentTag = tag
        supportFragmentManager.beginTransaction()
            .setReorderingAllowed(true)
            .replace(R.id.nav_host_fragment, fragment, tag)
            .commit()
    }

    private fun showFragmentOnce(fragment: Fragment, tag: String) {
        // Stops a repeat tap on the active tab from rebuilding its fragment.
        if (activeFragmentTag == tag) return
        activeFragmentTag = tag
        supportFragmentManager.beginTransaction()
            .setReorderingAllowed(true)
            .replace(R.id.nav_host_fragment, fragment, tag)
            .commit()
    }

    private fun setupEdgeToEdge() {
        // Lets content draw behind the system bars, so only the bottom navigation is moved clear
        // of them.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        bottomNav = findViewById(R.id.bottomNav)
        ViewCompat.setOnApplyWindowInsetsListener(bottomNav) { v, insets ->
            val navInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            val params = v.layoutParams as ViewGroup.MarginLayoutParams
            params.bottomMargin = navInsets.bottom
            v.layoutParams = params
            // The insets are returned unconsumed, so other views still receive them.
            insets
        }
        // Asks for a new inset pass, so the margin is applied even if insets were already sent
        // before the listener was set.
        ViewCompat.requestApplyInsets(bottomNav)
    }
}
