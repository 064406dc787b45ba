/*
 * Shows a withdrawal summary built from this fragment's arguments and, on confirm, sends those
 * same arguments to the "createWithdrawal" callable function in the asia-south1 region. loadData
 * fills the views once the layout is bound. submitWithdrawal checks login, the amount and the bank
 * or UPI fields, locks the confirm button through the submitting flag, and builds the request map.
 * A reply carrying a requestId hands off to WithdrawalSubmittedFragment in the same container, and
 * the other outcomes call resetButton so the user can retry. The back and confirm listeners both
 * ignore taps while submitting is true.
 */
package com.selroro.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.functions.FirebaseFunctions
import java.util.Locale

class WithdrawalReviewFragment : Fragment() {

    private lateinit var reviewAmount: TextView
    private lateinit var reviewMethod: TextView
    private lateinit var reviewAccountHolder: TextView
    private lateinit var reviewAccountNumber: TextView
    private lateinit var reviewIFSC: TextView
    private lateinit var reviewUPI: TextView

    private lateinit var reviewBankDetails: LinearLayout
    private lateinit var reviewUPIDetails: LinearLayout

    private lateinit var backButton: TextView
    private lateinit var confirmButton: TextView

    private lateinit var functions: FirebaseFunctions

    /**
     * Set to true only in submitWithdrawal and cleared only by resetButton. While it is true, back
     * and confirm clicks do nothing, so a request in flight can be neither sent twice nor left by
     * popping the screen.
     */
    private var submitting = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_withdraw_review, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        reviewAmount = view.findViewById(R.id.reviewAmount)
        reviewMethod = view.findViewById(R.id.reviewMethod)
        reviewAccountHolder = view.findViewById(R.id.reviewAccountHolder)
        reviewAccountNumber = view.findViewById(R.id.reviewAccountNumber)
        reviewIFSC = view.findViewById(R.id.reviewIFSC)
        reviewUPI = view.findViewById(R.id.reviewUPI)

        reviewBankDetails = view.findViewById(R.id.reviewBankDetails)
        reviewUPIDetails = view.findViewById(R.id.reviewUPIDetails)

        backButton = view.findViewById(R.id.reviewBackButton)
        confirmButton = view.findViewById(R.id.confirmWithdrawalButton)

        // Callables are looked up per region, so "createWithdrawal" is resolved against
        // asia-south1 rather than the default region.
        functions = FirebaseFunctions.getInstance("asia-south1")

        // Must run after every view field above is assigned, because it writes to those lateinit
        // fields.
        loadData()

        backButton.setOnClickListener {
            if (!submitting) parentFragmentManager.popBackStack()
        }

        confirmButton.setOnClickListener {
            if (!submitting) submitWithdrawal()
        }
    }

    private fun loadData() {
        // Missing arguments fall back to 0.0 and "BANK", so a screen opened without a method shows
        // the bank layout.
        val amount = arguments?.getDouble("amount", 0.0) ?: 0.0
        val method = arguments?.getString("method", "BANK") ?: "BANK"

        val holder = arguments?.getString("holder", "") ?: ""
        val account = arguments?.getString("account", "") ?: ""
        val ifsc = arguments?.getString("ifsc", "") ?: ""
        val upi = arguments?.getString("upi", "") ?: ""

        // Locale.US keeps a dot as the decimal separator whatever the device locale is, so 1234.5
        // shows as "₹1234.50".
        reviewAmount.text = "₹" + String.format(Locale.US, "%.2f", amount)

        // Only the exact string "UPI" selects the UPI layout, and any other value is shown as a
        // bank account.
        if (method == "UPI") {
            reviewMethod.text = "UPI"
            reviewBankDetails.visibility = View.GONE
            reviewUPIDetails.visibility = View.VISIBLE
            reviewUPI.text = "UPI ID: $upi"
        } else {
            reviewMethod.text = "Bank Account"
            reviewBankDetails.visibility = View.VISIBLE
            reviewUPIDetails.visibility = View.GONE
            reviewAccountHolder.text = "Account Holder: $holder"
            reviewAccountNumber.text = "Account Number: $account"
            reviewIFSC.text = "IFSC: $ifsc"
        }
    }

    private fun submitWithdrawal() {
        // Runs before any button state changes, so this early return needs no resetButton.
        if (FirebaseAuth.getInstance().currentUser == null) {
            Toast.makeText(requireContext(), "Please login again", Toast.LENGTH_SHORT).show()
            return
        }

        val amount = arguments?.getDouble("amount", 0.0) ?: 0.0
        // The button is not locked yet, so no reset is needed here. For example, 499.99 is
        // rejected and 500.0 passes.
        if (amount < 500.0) {
            Toast.makeText(requireContext(), "Minimum withdrawal is ₹500", Toast.LENGTH_SHORT).show()
            return
        }

        val method = arguments?.getString("method", "BANK") ?: "BANK"

        // The button is locked before the method-specific checks, so each failing check below must
        // call resetButton or the button stays disabled.
        submitting = true
        confirmButton.isEnabled = false
        confirmButton.alpha = 0.6f
        confirmButton.text = "Submitting..."

        val data = hashMapOf<String, Any>(
            "amount" to amount,
            "method" to method
        )

        if (method == "UPI") {
            val upi = arguments?.getString("upi", "") ?: ""
            if (upi.isEmpty()) {
                resetButton()
                Toast.makeText(requireContext(), "UPI ID missing", Toast.LENGTH_SHORT).show()
                return
            }
            data["upiId"] = upi
        } else {
            val holder = arguments?.getString("holder", "") ?: ""
            val account = arguments?.getString("account", "") ?: ""
            // confirmAccount is read only here and never displayed. It must equal account exactly
            // as a string, with no trimming.
            val confirmAccount = arguments?.getString("confirmAccount", "") ?: ""
            val ifsc = arguments?.getString("ifsc", "") ?: ""

            if (holder.isEmpty() || account.isEmpty() || confirmAccount.isEmpty() || ifsc.isEmpty()) {
                resetButton()
                Toast.makeText(requireContext(), "Bank details missing", Toast.LENGTH_SHORT).show()
                return
            }

            if (account != confirmAccount) {
                resetButton()
                Toast.makeText(requireContext(), "Account numbers do not match", Toast.LENGTH_SHORT).show()
                return
            }

            data["accountHolderName"] = holder
            data["accountNumber"] = account
            // Both the account number and its confirmation are sent, so the server receives the
            // pair and not only the checked value.
            data["confirmAccountNumber"] = confirmAccount
            data["ifscCode"] = ifsc
        }

        val mobile = arguments?.getString("mobileNumber", "") ?: ""
        // The mobileNumber key is included only when the argument is non-empty.
        if (mobile.isNotEmpty()) data["mobileNumber"] = mobile

        // Both listeners return early once the fragment is no longer added, because requireContext
        // would throw after it is detached.
        functions.getHttpsCallable("createWithdrawal")
            .call(data)
            .addOnSuccessListener { result ->
                if (!isAdded) return@addOnSuccessListener

                try {
                    @Suppress("UNCHECKED_CAST")
                    val map = result.data as? Map<String, Any>
                    // A reply that is not a map, or has no requestId key, gives an empty string
                    // here instead of throwing, and the branch below handles that case.
                    val requestId = map?.get("requestId")?.toString().orEmpty()

                    if (requestId.isEmpty()) {
                        resetButton()
                        Toast.makeText(requireContext(), "Withdrawal created but request ID was not received", Toast.LENGTH_LONG).show()
                        return@addOnSuccessListener
                    }

                    // The button is not reset on this path, so submitting stays true while the
                    // replace transaction takes over the screen.
                    openSubmittedScreen(amount, method, requestId)

                } catch (e: Exception) {
                    resetButton()
                    Toast.makeText(requireContext(), "Invalid server response", Toast.LENGTH_LONG).show()
                }
            }
            .addOnFailureListener { e ->
                if (!isAdded) return@addOnFailureListener

                // The exception's own message is shown when it has one, and the generic text
                // appears only when the message is null.
                resetButton()
                Toast.makeText(
                    requireContext(),
                    e.message ?: "Withdrawal request failed",
                    Toast.LENGTH_LONG
                ).show()
            }
    }

    /**
     * Only the amount, the method and requestId go forward, so no account or UPI details reach the
     * next screen.
     */
    private fun openSubmittedScreen(amount: Double, method: String, requestId: String) {
        val bundle = Bundle().apply {
            putDouble("amount", amount)
            putString("method", method)
            putString("requestId", requestId)
        }

        val fragment = WithdrawalSubmittedFragment().apply {
            arguments = bundle
        }

        // The next screen replaces this fragment inside its own container.
        val containerId = id

        // id is 0 when this fragment was not added into a container view, which leaves replace
        // with no target.
        if (containerId == 0) {
            resetButton()
            Toast.makeText(requireContext(), "Submitted page container not found", Toast.LENGTH_SHORT).show()
            return
        }

        // Adding the transaction to the back stack under "withdrawal_submitted" lets a back press
        // pop the submitted screen and return here.
        parentFragmentManager.beginTransaction()
            .replace(containerId, fragment)
            .addToBackStack("withdrawal_submitted")
            .commit()
    }

    /**
     * Undoes every change made when submitWithdrawal locked the button. Each failure path calls
     * it.
     */
    private fun resetButton() {
        submitting = false
        confirmButton.isEnabled = true
        confirmButton.alpha = 1f
        confirmButton.text = "Confirm Withdrawal"
    }
}
