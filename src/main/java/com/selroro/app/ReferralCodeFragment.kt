/*
 * Lets a signed-in user enter another user's referral code, checks it against Firestore, records
 * the referral, and then opens MainActivity; skipping opens MainActivity straight away.
 * onViewCreated binds the views, wires the buttons and raises the keyboard. applyReferralCode
 * normalizes the input and runs a chain of Firestore reads in the view's coroutine scope. Each
 * failed check throws an Exception whose message is shown as a toast. When every check passes, one
 * batch marks the user as referred and creates a referralEarnings document keyed by the user's
 * uid.
 */
package com.selroro.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.card.MaterialCardView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import java.util.Locale

class ReferralCodeFragment : Fragment() {

    /**
     * These views are assigned in onViewCreated, and applyReferralCode reads them, so neither
     * method may run before the view exists.
     */
    private lateinit var referralCodeInput: EditText
    private lateinit var applyButton: MaterialCardView
    private lateinit var applyButtonText: TextView
    private lateinit var skipButton: TextView

    private val auth: FirebaseAuth = FirebaseAuth.getInstance()
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(
            R.layout.fragment_referral_code,
            container,
            false
        )
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        referralCodeInput = view.findViewById(R.id.referralCodeInput)
        applyButton = view.findViewById(R.id.applyReferralButton)
        applyButtonText = view.findViewById(R.id.applyReferralButtonText)
        skipButton = view.findViewById(R.id.skipReferralButton)

        applyButton.setOnClickListener {
            applyReferralCode()
        }

        skipButton.setOnClickListener {
            openMainActivity()
        }

        // The safe call means a layout without topSkipButton still works: findViewById returns
        // null and no listener is set.
        view.findViewById<TextView>(R.id.topSkipButton)
            ?.setOnClickListener {
                openMainActivity()
            }

        referralCodeInput.requestFocus()

        // The 300 ms delay lets the input attach to its window so showSoftInput can take effect;
        // the isAdded check returns early, because requireContext throws once the fragment is
        // detached.
        referralCodeInput.postDelayed({
            if (!isAdded) return@postDelayed

            val imm =
                requireContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE
                ) as InputMethodManager

            imm.showSoftInput(
                referralCodeInput,
                InputMethodManager.SHOW_IMPLICIT
            )
        }, 300)
    }

    private fun applyReferralCode() {
        // Normalization makes the later checks compare like with like, so " ab12x " becomes
        // "AB12X". Locale.ROOT keeps the upper-casing the same whatever the device language is.
        val enteredCode =
            referralCodeInput.text
                .toString()
                .trim()
                .uppercase(Locale.ROOT)

        if (enteredCode.isEmpty()) {
            referralCodeInput.error = "Enter referral code"
            referralCodeInput.requestFocus()
            return
        }

        // Codes shorter than three characters, such as "AB", are rejected before any network call.
        if (enteredCode.length < 3) {
            referralCodeInput.error = "Enter a valid referral code"
            return
        }

        val currentUser = auth.currentUser

        if (currentUser == null) {
            Toast.makeText(
                requireContext(),
                "Please login first",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        val uid = currentUser.uid

        // The button is disabled for as long as the check runs so repeated taps cannot start a
        // second coroutine; it is enabled again only in the catch block, because success leaves
        // the screen.
        applyButton.isEnabled = false
        applyButton.alpha = 0.65f
        applyButtonText.text = "VERIFYING..."

        val imm =
            requireContext().getSystemService(
                Context.INPUT_METHOD_SERVICE
            ) as InputMethodManager

        imm.hideSoftInputFromWindow(
            referralCodeInput.windowToken,
            0
        )

        // viewLifecycleOwner's scope cancels this coroutine when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val userRef =
                    db.collection("users")
                        .document(uid)

                val userDoc =
                    userRef.get().await()

                if (!userDoc.exists()) {
                    throw Exception(
                        "User account not found"
                    )
                }

                val alreadyUsedCode =
                    userDoc.getString(
                        "referredBy"
                    )

                // A missing, empty or blank referredBy counts as not yet referred.
                if (!alreadyUsedCode.isNullOrBlank()) {
                    throw Exception(
                        "Referral code has already been used"
                    )
                }

                val currentOwnCode =
                    userDoc.getString(
                        "referralCode"
                    )?.trim()
                        ?.uppercase(Locale.ROOT)

                if (
                    !currentOwnCode.isNullOrBlank() &&
                    currentOwnCode == enteredCode
                ) {
                    throw Exception(
                        "You cannot use your own referral code"
                    )
                }

                // The query matches the stored referralCode exactly as written, so it finds only
                // codes stored in uppercase with no surrounding spaces. At most one matching
                // document is fetched.
                val referrerQuery =
                    db.collection("users")
                        .whereEqualTo(
                            "referralCode",
                            enteredCode
                        )
                        .limit(1)
                        .get()
                        .await()

                if (referrerQuery.isEmpty) {
                    throw Exception(
                        "Invalid referral code"
                    )
                }

                val referrerDoc =
                    referrerQuery.documents.first()

                val referrerUid = referrerDoc.id

                // This compares document ids, so the user's own code is rejected here even when
                // their own document has no referralCode field to catch it earlier.
                if (referrerUid == uid) {
                    throw Exception(
                        "You cannot use your own referral code"
                    )
                }

                if (referrerUid.isBlank()) {
                    throw Exception(
                        "Invalid referral code"
                    )
                }

                val referrerRef =
                    db.collection("users")
                        .document(referrerUid)

                // The referrer is read again by id, and its trimmed, upper-cased code must equal
                // the input. A missing referralCode gives null, which never equals the input and
                // so throws "Invalid referral code".
                val referrerUserDoc =
                    referrerRef.get().await()

                if (!referrerUserDoc.exists()) {
                    throw Exception(
                        "Referrer account not found"
                    )
                }

                val storedReferrerCode =
                    referrerUserDoc.getString(
                        "referralCode"
                    )?.trim()
                        ?.uppercase(Locale.ROOT)

                if (
                    storedReferrerCode != enteredCode
                ) {
                    throw Exception(
                        "Invalid referral code"
                    )
                }

                // The name falls back from the users document to the auth display name and then to
                // "User"; for example, a name of "" with a null displayName gives "User".
                val referredUserName =
                    userDoc.getString("name")
                        .takeUnless {
                            it.isNullOrBlank()
                        }
                        ?: currentUser.displayName
                            .takeUnless {
                                it.isNullOrBlank()
                            }
                        ?: "User"

                val referralEarningRef =
                    db.collection(
                        "referralEarnings"
                    ).document(uid)

                // Because the earnings document is keyed by the referred uid, a user can have at
                // most one. Finding an existing one aborts the referral even when referredBy is
                // still empty.
                val existingEarningDoc =
                    referralEarningRef.get().await()

                if (existingEarningDoc.exists()) {
                    throw Exception(
                        "Referral has already been processed"
                    )
                }

                // One batch, so the user is never marked as referred without the earnings record.
                db.batch().update(
                    userRef,
                    mapOf(
                        "referredBy" to referrerUid,
                        "referralCodeUsed" to enteredCode
                    )
                ).set(
                    referralEarningRef,
                    mapOf(
                        "referrerUid" to referrerUid,
                        "referredUid" to uid,
                        "referredUserName" to referredUserName,
                        "referralCode" to enteredCode,
                        "qualifyingAmount" to 0.0,
                        "rewardAmount" to 0.0,
                        "status" to "Joined",
                        "createdAt" to FieldValue.serverTimestamp(),
                        "creditedAt" to null
                    )
                ).commit().await()

                // The fragment may have been detached while the batch commit was awaited;
                // requireContext would throw in that case.
                if (!isAdded) return@launch

                Toast.makeText(
                    requireContext(),
                    "Referral code applied successfully!",
                    Toast.LENGTH_SHORT
                ).show()

                openMainActivity()

            } catch (e: Exception) {
                // Failures from Firestore itself land here as well, so the toast shows the
                // library's message or the fallback text.
                if (!isAdded) return@launch

                applyButton.isEnabled = true
                applyButton.alpha = 1f
                applyButtonText.text =
                    "APPLY REFERRAL CODE"

                Toast.makeText(
                    requireContext(),
                    e.message
                        ?: "Unable to apply referral code",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * CLEAR_TASK together with NEW_TASK starts MainActivity in a fresh task, so Back cannot return
     * to this screen. finish also closes the host activity directly.
     */
    private fun openMainActivity() {
        val intent =
            Intent(
                requireContext(),
                MainActivity::class.java
            ).apply {
                flags =
                    Intent.FLAG_ACTIVITY_CLEAR_TASK or
                            Intent.FLAG_ACTIVITY_NEW_TASK
            }

        startActivity(intent)
        requireActivity().finish()
    }

    /**
     * Hides the keyboard and pops this fragment from the back stack. The isInitialized check
     * avoids an UninitializedPropertyAccessException if the view was never bound.
     */
    private fun finishReferralSetup() {
        if (::referralCodeInput.isInitialized) {
            val imm =
                requireContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE
                ) as InputMethodManager

            imm.hideSoftInputFromWindow(
                referralCodeInput.windowToken,
                0
            )
        }

        parentFragmentManager.popBackStack()
    }
}
