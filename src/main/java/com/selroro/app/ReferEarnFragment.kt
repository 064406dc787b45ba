/*
 * Shows the signed-in user's referral code and referral earnings, and lets them copy or share the
 * code. When the view is created, loadReferralData reads the user's document and stores the code
 * in referralCode. It then calls loadReferralHistory, which runs two chained Firestore queries:
 * referrals gives one "Joined" row per referred user, and referralEarnings overwrites those rows
 * with deposit and reward figures and sums the total. The copy and share handlers read
 * referralCode, so they report the code as unavailable until the first load has filled it. Each
 * row is inflated by addHistoryItem, and amounts are printed through formatMoney.
 */
package com.selroro.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

class ReferEarnFragment : Fragment() {

    private lateinit var referralCodeText: TextView
    private lateinit var copyCodeButton: TextView
    private lateinit var shareReferralButton: TextView

    private lateinit var totalEarnedText: TextView
    private lateinit var successfulReferralsText: TextView
    private lateinit var referralHistoryContainer: LinearLayout
    private lateinit var emptyHistoryText: TextView

    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()

    /**
     * Empty until loadReferralData succeeds; copyReferralCode and shareReferral treat a blank
     * value as not yet loaded.
     */
    private var referralCode: String = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.activity_refer_earn, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        referralCodeText = view.findViewById(R.id.referralCodeText)
        copyCodeButton = view.findViewById(R.id.copyCodeButton)
        shareReferralButton = view.findViewById(R.id.shareReferralButton)

        totalEarnedText = view.findViewById(R.id.totalEarnedText)
        successfulReferralsText = view.findViewById(R.id.successfulReferralsText)
        referralHistoryContainer = view.findViewById(R.id.referralHistoryContainer)
        emptyHistoryText = view.findViewById(R.id.emptyHistoryText)

        view.findViewById<View>(R.id.backButton).setOnClickListener {
            requireActivity().onBackPressedDispatcher.onBackPressed()
        }

        copyCodeButton.setOnClickListener {
            copyReferralCode()
        }

        shareReferralButton.setOnClickListener {
            shareReferral()
        }

        loadReferralData()
    }

    /**
     * Requires a signed-in user; with none, it only shows a toast and leaves the code and history
     * views untouched. History is requested only after the user document is read, so a missing
     * document or a failed read also leaves the history empty.
     */
    private fun loadReferralData() {
        val uid = auth.currentUser?.uid
        if (uid == null) {
            Toast.makeText(requireContext(), "Please login first", Toast.LENGTH_SHORT).show()
            return
        }

        // Each callback returns early once the fragment is detached, because requireContext and
        // the view fields would not be usable then.
        db.collection("users")
            .document(uid)
            .get()
            .addOnSuccessListener { doc ->
                if (!isAdded) return@addOnSuccessListener

                if (!doc.exists()) {
                    Toast.makeText(requireContext(), "User account not found", Toast.LENGTH_SHORT).show()
                    return@addOnSuccessListener
                }

                // A missing field becomes an empty string, which the branch below shows as a
                // placeholder. The history is loaded either way.
                referralCode = doc.getString("referralCode").orEmpty()

                if (referralCode.isNotBlank()) {
                    referralCodeText.text = referralCode
                } else {
                    referralCodeText.text = "Generating..."
                }

                loadReferralHistory(uid)
            }
            .addOnFailureListener { error ->
                if (!isAdded) return@addOnFailureListener

                Toast.makeText(
                    requireContext(),
                    error.message ?: "Unable to load referral data",
                    Toast.LENGTH_LONG
                ).show()
            }
    }

    private fun copyReferralCode() {
        if (referralCode.isBlank()) {
            Toast.makeText(requireContext(), "Referral code not available", Toast.LENGTH_SHORT).show()
            return
        }

        val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Referral Code", referralCode)
        clipboard.setPrimaryClip(clip)

        Toast.makeText(requireContext(), "Referral code copied", Toast.LENGTH_SHORT).show()
    }

    private fun shareReferral() {
        if (referralCode.isBlank()) {
            Toast.makeText(requireContext(), "Referral code not available", Toast.LENGTH_SHORT).show()
            return
        }

        // trimIndent strips the common leading indentation so the shared text starts at the left
        // margin; the code is interpolated when the message is built.
        val message = """
        🏏 Join KING11S!

        Use my referral link:
        https://referral.example

        Referral Code: $referralCode

        Create your account using my referral link and enter the referral code when required.

        🔥 Join KING11S now!
        """.trimIndent()

        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, message)
        }

        // The chooser asks the user to pick the receiving app each time instead of using a
        // default.
        startActivity(Intent.createChooser(intent, "Invite your friend"))
    }

    private fun loadReferralHistory(uid: String) {
        // Clears old rows first so that a reload does not stack duplicates under earlier ones.
        referralHistoryContainer.removeAllViews()
        emptyHistoryText.visibility = View.GONE

        db.collection("referrals")
            .whereEqualTo("referrerUid", uid)
            .get()
            .addOnSuccessListener { referralSnapshot ->
                val historyMap = HashMap<String, ReferralHistoryItem>()

                // Rows are keyed by referred uid so that a later earnings record for the same user
                // replaces this placeholder row instead of adding a second one.
                for (doc in referralSnapshot.documents) {
                    // Falls back to the document id when referredUid is absent; such a row can
                    // then be matched from earnings only by user name.
                    val referredUid = doc.getString("referredUid") ?: doc.id
                    val userName = doc.getString("referredUserName") ?: "User"

                    historyMap[referredUid] = ReferralHistoryItem(
                        userName = userName,
                        depositAmount = 0.0,
                        rewardAmount = 0.0,
                        status = "Joined"
                    )
                }

                // This query starts only after the referrals query succeeds, because it fills in
                // the map built above.
                db.collection("referralEarnings")
                    .whereEqualTo("referrerUid", uid)
                    .get()
                    .addOnSuccessListener { earningSnapshot ->
                        if (!isAdded) return@addOnSuccessListener

                        var totalEarned = 0.0

                        for (doc in earningSnapshot.documents) {
                            val referredUid = doc.getString("referredUid")
                            val userName = doc.getString("referredUserName") ?: "User"
                            val deposit = doc.getDouble("qualifyingAmount") ?: 0.0
                            val reward = doc.getDouble("rewardAmount") ?: 0.0
                            val status = doc.getString("status") ?: "Credited"

                            // Every earning's reward counts toward the total, even one that
                            // matches no row below. For example, rewards 50.0 and 25.5 give 75.5,
                            // shown as ₹75.50.
                            totalEarned += reward

                            // With a uid, the earning replaces the matching row, or adds a new row
                            // if that uid had no referral record.
                            if (referredUid != null) {
                                historyMap[referredUid] = ReferralHistoryItem(
                                    userName = userName,
                                    depositAmount = deposit,
                                    rewardAmount = reward,
                                    status = status
                                )
                            } else {
                                // Without a referred uid, update the entry whose user name matches
                                val entry = historyMap.entries.firstOrNull {
                                    it.value.userName.equals(userName, ignoreCase = true)
                                }
                                // The first row whose name matches, ignoring case, is replaced. If
                                // no name matches, the earning still adds to the total but gets no
                                // row.
                                if (entry != null) {
                                    historyMap[entry.key] = ReferralHistoryItem(
                                        userName = userName,
                                        depositAmount = deposit,
                                        rewardAmount = reward,
                                        status = status
                                    )
                                }
                            }
                        }

                        totalEarnedText.text = formatMoney(totalEarned)
                        // Counts distinct rows, including users who joined but have no earnings
                        // yet.
                        successfulReferralsText.text = historyMap.size.toString()

                        if (historyMap.isEmpty()) {
                            emptyHistoryText.visibility = View.VISIBLE
                            return@addOnSuccessListener
                        }

                        emptyHistoryText.visibility = View.GONE

                        // Rows appear in HashMap iteration order, which need not follow the order
                        // of either query.
                        historyMap.values.forEach { item ->
                            addHistoryItem(item)
                        }
                    }
                    .addOnFailureListener { error ->
                        if (!isAdded) return@addOnFailureListener

                        Toast.makeText(
                            requireContext(),
                            error.message ?: "Unable to load referral earnings",
                            Toast.LENGTH_LONG
                        ).show()
                    }
            }
            .addOnFailureListener { error ->
                if (!isAdded) return@addOnFailureListener

                Toast.makeText(
                    requireContext(),
                    error.message ?: "Unable to load referrals",
                    Toast.LENGTH_LONG
                ).show()
            }
    }

    /**
     * Inflates with attachToRoot false so the row gets the container's layout params, then appends
     * it explicitly. A zero amount shows the joined or pending text instead of a value.
     */
    private fun addHistoryItem(item: ReferralHistoryItem) {
        val itemView = layoutInflater.inflate(
            R.layout.item_referral_history,
            referralHistoryContainer,
            false
        )

        val userNameText = itemView.findViewById<TextView>(R.id.historyUserName)
        val depositText = itemView.findViewById<TextView>(R.id.historyDeposit)
        val rewardText = itemView.findViewById<TextView>(R.id.historyReward)
        val statusText = itemView.findViewById<TextView>(R.id.historyStatus)

        userNameText.text = item.userName

        depositText.text = if (item.depositAmount > 0) {
            "Deposited ${formatMoney(item.depositAmount)}"
        } else {
            "Joined KING11S"
        }

        rewardText.text = if (item.rewardAmount > 0) {
            "Earned ${formatMoney(item.rewardAmount)}"
        } else {
            "Reward pending"
        }

        statusText.text = item.status

        referralHistoryContainer.addView(itemView)
    }

    /**
     * Whole amounts drop the decimals and others keep two: 150.0 gives ₹150, and 12.5 gives
     * ₹12.50.
     */
    private fun formatMoney(amount: Double): String {
        return if (amount % 1.0 == 0.0) {
            "₹${amount.toInt()}"
        } else {
            "₹${"%.2f".format(amount)}"
        }
    }
}
