/*
 * Shows the signed-in user's profile and routes taps on its buttons and menu rows. onViewCreated
 * gets the Firebase handles, binds the views, then attaches a live Firestore listener on
 * users/{uid}. That listener refills name, username, location, photo and balance on every
 * snapshot, and writes default fields when the document is missing. The listener registration is
 * kept in a field and removed in onDestroyView, so callbacks stop when the view goes. Menu rows
 * open activities or swap fragments into nav_host_fragment, and logout signs out and restarts at
 * the login screen in a cleared task.
 */
package com.selroro.app

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.SetOptions
import java.util.Locale

class ProfileFragment : Fragment() {

    private lateinit var auth: FirebaseAuth
    private lateinit var firestore: FirebaseFirestore
    /**
     * Set only when a user was signed in when loading started; null otherwise and after
     * onDestroyView.
     */
    private var userListener: ListenerRegistration? = null

    private lateinit var profileName: TextView
    private lateinit var profileUsername: TextView
    private lateinit var profileLocation: TextView
    private lateinit var profileBalance: TextView
    private lateinit var profileImage: ImageView

    private lateinit var editProfileButton: TextView
    private lateinit var profileDepositButton: TextView
    private lateinit var profileWithdrawButton: TextView

    private lateinit var personalInfoOption: View
    private lateinit var bankDetailsOption: View
    private lateinit var referEarnOption: View
    private lateinit var helpSupportOption: View
    private lateinit var settingsOption: View
    private lateinit var logoutOption: View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        auth = FirebaseAuth.getInstance()
        firestore = FirebaseFirestore.getInstance()

        // initViews must come first, because the listener callback and the click handlers write to
        // or read these lateinit views and would throw if they were unbound.
        initViews(view)
        loadProfileFromFirebase()
        setupButtons()
        setupOptions()
    }

    private fun initViews(view: View) {
        profileName = view.findViewById(R.id.profileName)
        profileUsername = view.findViewById(R.id.profileUsername)
        profileLocation = view.findViewById(R.id.profileLocation)
        profileBalance = view.findViewById(R.id.profileBalance)
        profileImage = view.findViewById(R.id.profileImage)

        editProfileButton = view.findViewById(R.id.editProfileButton)
        profileDepositButton = view.findViewById(R.id.profileDepositButton)
        profileWithdrawButton = view.findViewById(R.id.profileWithdrawButton)

        personalInfoOption = view.findViewById(R.id.personalInfoOption)
        bankDetailsOption = view.findViewById(R.id.bankDetailsOption)
        referEarnOption = view.findViewById(R.id.referEarnOption)
        helpSupportOption = view.findViewById(R.id.helpSupportOption)
        settingsOption = view.findViewById(R.id.settingsOption)
        logoutOption = view.findViewById(R.id.logoutOption)
    }

    private fun loadProfileFromFirebase() {
        val currentUser = auth.currentUser

        // With no signed-in user no listener is attached, so the profile fields keep whatever the
        // layout shows.
        if (currentUser == null) {
            Toast.makeText(requireContext(), "Please login first", Toast.LENGTH_SHORT).show()
            return
        }

        val uid = currentUser.uid

        // The callback fires once with the current document and again on each change. The isAdded
        // check drops snapshots that arrive after the fragment has left its activity, where
        // requireContext would throw.
        userListener = firestore.collection("users")
            .document(uid)
            .addSnapshotListener { snapshot, error ->
                if (!isAdded) return@addSnapshotListener

                if (error != null) {
                    Toast.makeText(requireContext(), "Unable to load profile", Toast.LENGTH_SHORT).show()
                    return@addSnapshotListener
                }

                // A missing document gets default fields written; the listener then receives that
                // written document on a later pass, so this pass leaves the views unchanged.
                if (snapshot == null || !snapshot.exists()) {
                    createMissingUserDocument(uid)
                    return@addSnapshotListener
                }

                val name = snapshot.getString("name") ?: currentUser.displayName ?: "KING11S User"
                val email = snapshot.getString("email") ?: currentUser.email ?: ""
                val photoUrl = snapshot.getString("photoUrl") ?: currentUser.photoUrl?.toString() ?: ""
                val location = snapshot.getString("location") ?: "India"
                val username = snapshot.getString("username") ?: createUsername(name, email)

                profileName.text = name
                profileUsername.text = "@$username"
                profileLocation.text = "📍 $location"

                // An empty string stands for no photo and shows the bundled icon; Glide also falls
                // back to that icon while loading and on a failed load.
                if (photoUrl.isNotEmpty()) {
                    Glide.with(this)
                        .load(photoUrl)
                        .placeholder(R.drawable.ic_profile)
                        .error(R.drawable.ic_profile)
                        .into(profileImage)
                } else {
                    profileImage.setImageResource(R.drawable.ic_profile)
                }

                // Balance may be stored as a number or as text. For example "1234.5" gives 1234.5
                // and then "₹1,234.50", while a missing or unparseable value shows "₹0.00".
                profileBalance.text = formatMoney(getNumber(snapshot.get("balance")))
            }
    }

    private fun createMissingUserDocument(uid: String) {
        // Re-reads the auth user, so if it signed out since the snapshot, nothing is written.
        val currentUser = auth.currentUser ?: return

        val userData = newUserData(uid, currentUser)

        // Merge keeps any fields already present instead of replacing the whole document. Success
        // needs no handler because the snapshot listener picks up the new document.
        firestore.collection("users")
            .document(uid)
            .set(userData, SetOptions.merge())
            .addOnFailureListener {
                if (!isAdded) return@addOnFailureListener
                Toast.makeText(requireContext(), it.message ?: "Unable to create profile", Toast.LENGTH_LONG).show()
            }
    }

    /**
     * Numbers are converted directly, strings are parsed, and anything else, null included,
     * becomes 0.0. For example "abc" gives 0.0.
     */
    private fun getNumber(value: Any?): Double {
        return when (value) {
            is Number -> value.toDouble()
            is String -> value.toDoubleOrNull() ?: 0.0
            else -> 0.0
        }
    }

    /**
     * Locale.US fixes comma grouping and a dot decimal whatever the device locale, so 1234567.891
     * gives "₹1,234,567.89".
     */
    private fun formatMoney(amount: Double): String {
        return String.format(Locale.US, "₹%,.2f", amount)
    }

    private fun setupButtons() {
        editProfileButton.setOnClickListener {
            Toast.makeText(requireContext(), "Edit Profile", Toast.LENGTH_SHORT).show()
        }

        profileDepositButton.setOnClickListener {
            openWallet()
        }

        profileWithdrawButton.setOnClickListener {
            openWalletWithdraw()
        }
    }

    private fun setupOptions() {
        personalInfoOption.setOnClickListener {
            startActivity(Intent(requireContext(), PersonalInformationActivity::class.java))
        }

        // Puts WithdrawFragment in this fragment's container; the back stack entry lets Back
        // return to the profile.
        bankDetailsOption.setOnClickListener {
            parentFragmentManager.beginTransaction()
                .replace(R.id.nav_host_fragment, WithdrawFragment(), "withdraw")
                .addToBackStack("profile")
                .commit()
        }

        referEarnOption.setOnClickListener {
            parentFragmentManager.beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.nav_host_fragment, ReferEarnFragment(), "referEarn")
                .addToBackStack("referEarn")
                .commit()
        }

        helpSupportOption.setOnClickListener {
            startActivity(Intent(requireContext(), ContactSupportActivity::class.java))
        }

        settingsOption.setOnClickListener {
            startActivity(Intent(requireContext(), SettingsActivity::class.java))
        }

        logoutOption.setOnClickListener {
            logoutUser()
        }
    }

    private fun openWallet() {
        Toast.makeText(requireContext(), "Opening Wallet...", Toast.LENGTH_SHORT).show()
    }

    private fun openWalletWithdraw() {
        Toast.makeText(requireContext(), "Opening Withdraw...", Toast.LENGTH_SHORT).show()
    }

    private fun logoutUser() {
        // Signing out first means the auth state is already cleared when LoginActivity starts.
        auth.signOut()

        Toast.makeText(requireContext(), "Logged out", Toast.LENGTH_SHORT).show()

        val intent = Intent(requireContext(), LoginActivity::class.java)
        // CLEAR_TASK with NEW_TASK removes the existing activities so Back cannot return here, and
        // finish() ends the host activity as well.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        requireActivity().finish()
    }

    override fun onDestroyView() {
        // Removing the registration before the view is torn down stops snapshots from writing into
        // views of a destroyed hierarchy.
        userListener?.remove()
        userListener = null
        super.onDestroyView()
    }

    /**
     * These members need no fragment instance; newUserData is public, while createUsername is
     * private to this class.
     */
    companion object {
        /**
         * The fields a new users/{uid} document starts with. LoginActivity writes them for a new
         * account, and this fragment for a signed-in user whose document is missing.
         */
        fun newUserData(uid: String, currentUser: FirebaseUser): HashMap<String, Any> = hashMapOf(
            "uid" to uid,
            "name" to (currentUser.displayName ?: "KING11S User"),
            "email" to (currentUser.email ?: ""),
            "photoUrl" to (currentUser.photoUrl?.toString() ?: ""),
            "location" to "India",
            "username" to createUsername(currentUser.displayName ?: "user", currentUser.email ?: ""),
            "balance" to 0,
            "matchesPlayed" to 0,
            "matchesWon" to 0,
            "totalWinnings" to 0,
            "createdAt" to FieldValue.serverTimestamp(),
            "lastLoginAt" to FieldValue.serverTimestamp()
        )

        /**
         * Prefers the email's part before "@", lowercased, keeping letters, digits and underscore.
         * Failing that it uses the name with only letters and digits, then a fixed fallback. For
         * example empty email and name "Asha K." give "ashak". Non-ASCII letters are dropped, so
         * "Café" gives "caf".
         */
        private fun createUsername(name: String, email: String): String {
            val emailName = email.substringBefore("@").lowercase(Locale.ROOT).replace(Regex("[^a-z0-9_]"), "")
            if (emailName.isNotEmpty()) return emailName

            val cleanName = name.lowercase(Locale.ROOT).replace(Regex("[^a-z0-9]"), "")
            return if (cleanName.isNotEmpty()) cleanName else "king11suser"
        }
    }
}
