/*
 * Lets a signed-in user withdraw winnings by reading their winningBalance from Firestore, choosing
 * bank or UPI payout, entering an amount and opening WithdrawalReviewFragment with the details in
 * a Bundle. availableBalance is the shared state that the quick amount buttons and the final
 * validation check against. It stays 0.0 until the Firestore read succeeds, so every amount is
 * rejected before then. The chosen payout method is not stored anywhere; it is read back from
 * which field container is visible. Submitting runs the amount checks, then the method's own
 * checks, then replaces this fragment in its own container.
 */
package com.selroro.app

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Locale

class WithdrawFragment : Fragment() {

    private lateinit var backButton: TextView
    private lateinit var withdrawAmount: EditText
    private lateinit var confirmWithdrawButton: TextView

    private lateinit var bankOption: LinearLayout
    private lateinit var upiOption: LinearLayout

    private lateinit var bankSelected: TextView
    private lateinit var upiSelected: TextView

    private lateinit var accountHolderName: EditText
    private lateinit var accountNumber: EditText
    private lateinit var confirmAccountNumber: EditText
    private lateinit var ifscCode: EditText

    private lateinit var upiId: EditText
    private lateinit var confirmUpiId: EditText
    /**
     * Nullable and read only through safe calls in openReviewScreen, so if it is null the
     * mobileNumber argument is simply left out.
     */
    private var mobileNumber: EditText? = null

    /**
     * Null when findCommonParent finds no shared ancestor. selectBank and selectUPI then skip the
     * visibility change, and validateAndSubmit takes the bank path whenever upiContainer is null.
     */
    private var bankContainer: ViewGroup? = null
    private var upiContainer: ViewGroup? = null

    /**
     * Never negative. It is written only by loadWinningBalance and is read by setAmount,
     * setMaxAmount and validateAndSubmit.
     */
    private var availableBalance = 0.0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_withdraw, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The lateinit views must be bound before any setup runs, and the first balance update
        // shows ₹0.00 until the asynchronous load finishes.
        initViews(view)
        updateAvailableWinnings()
        loadWinningBalance()
        setupBackButton()
        setupPaymentMethods()
        setupQuickAmounts(view)
        setupWithdrawButton()
    }

    private fun initViews(view: View) {
        backButton = view.findViewById(R.id.backButton)
        withdrawAmount = view.findViewById(R.id.withdrawAmount)
        confirmWithdrawButton = view.findViewById(R.id.confirmWithdrawButton)

        bankOption = view.findViewById(R.id.bankOption)
        upiOption = view.findViewById(R.id.upiOption)

        bankSelected = view.findViewById(R.id.bankSelected)
        upiSelected = view.findViewById(R.id.upiSelected)

        accountHolderName = view.findViewById(R.id.accountHolderName)
        accountNumber = view.findViewById(R.id.accountNumber)
        confirmAccountNumber = view.findViewById(R.id.confirmAccountNumber)
        ifscCode = view.findViewById(R.id.ifscCode)

        upiId = view.findViewById(R.id.upiId)
        confirmUpiId = view.findViewById(R.id.confirmUpiId)
        mobileNumber = view.findViewById(R.id.mobileNumber)

        // The layout has no ids for the field groups, so locate them through the fields
        bankContainer = findCommonParent(
            accountHolderName,
            accountNumber,
            confirmAccountNumber,
            ifscCode
        )

        upiContainer = findCommonParent(
            upiId,
            confirmUpiId
        )
    }

    private fun loadWinningBalance() {
        val uid = FirebaseAuth.getInstance().currentUser?.uid

        // With no signed-in user, no Firestore request is made and the balance is forced to zero,
        // which blocks every withdrawal.
        if (uid == null) {
            availableBalance = 0.0
            updateAvailableWinnings()
            Toast.makeText(requireContext(), "Please login again", Toast.LENGTH_SHORT).show()
            return
        }

        FirebaseFirestore
            .getInstance()
            .collection("users")
            .document(uid)
            .get()
            .addOnSuccessListener { document ->
                if (!isAdded) return@addOnSuccessListener

                // The field may be stored as a number or as text. For example, "1250.5" becomes
                // 1250.5, -20 is clamped to 0.0, and a missing field gives null and so 0.0.
                availableBalance = when (val value = document.get("winningBalance")) {
                    is Number -> value.toDouble()
                    is String -> value.toDoubleOrNull() ?: 0.0
                    else -> 0.0
                }.coerceAtLeast(0.0)

                updateAvailableWinnings()

                Log.d(
                    "KING11S_WITHDRAW",
                    "UID=$uid | winningBalance=$availableBalance"
                )
            }
            .addOnFailureListener { exception ->
                if (!isAdded) return@addOnFailureListener

                availableBalance = 0.0
                updateAvailableWinnings()

                Log.e("KING11S_WITHDRAW", "winningBalance load failed", exception)
                Toast.makeText(
                    requireContext(),
                    "Unable to load winning balance",
                    Toast.LENGTH_LONG
                ).show()
            }
    }

    // Nearest ancestor of the first view that contains all the given views
    private fun findCommonParent(vararg views: View): ViewGroup? {
        // Walks up from the first view and returns the first ancestor that contains every given
        // view. If holder name and account number share a row but IFSC sits in another row, the
        // result is the row's common parent further up. The result is null only when no ancestor
        // of the first view contains them all.
        if (views.isEmpty()) return null

        var current = views[0]

        while (current.parent is ViewGroup) {
            val parent = current.parent as ViewGroup

            if (views.all { isDescendant(parent, it) }) {
                return parent
            }

            current = parent
        }

        return null
    }

    /**
     * The check is by identity. A view counts as its own descendant, and the walk ends when the
     * parent is not a View, such as at the root.
     */
    private fun isDescendant(parent: ViewGroup, child: View): Boolean {
        var view: View? = child

        while (view != null) {
            if (view === parent) return true
            view = view.parent as? View
        }

        return false
    }

    private fun setupBackButton() {
        backButton.setOnClickListener {
            parentFragmentManager.popBackStack()
        }
    }

    private fun setupPaymentMethods() {
        // Bank is selected on first display, so exactly one of the containers is visible before
        // the user taps anything.
        selectBank()

        bankOption.setOnClickListener {
            selectBank()
        }

        upiOption.setOnClickListener {
            selectUPI()
        }
    }

    private fun selectBank() {
        bankContainer?.visibility = View.VISIBLE
        upiContainer?.visibility = View.GONE

        // The background and the filled or hollow marker are set on both options each time, so a
        // switch never leaves two options marked as selected.
        bankOption.setBackgroundResource(R.drawable.bg_method_selected)
        upiOption.setBackgroundResource(R.drawable.bg_method)

        bankSelected.apply {
            text = "●"
            setTextColor(Color.rgb(229, 57, 53))
        }

        upiSelected.apply {
            text = "○"
            setTextColor(Color.rgb(170, 170, 170))
        }
    }

    private fun selectUPI() {
        bankContainer?.visibility = View.GONE
        upiContainer?.visibility = View.VISIBLE

        upiOption.setBackgroundResource(R.drawable.bg_method_selected)
        bankOption.setBackgroundResource(R.drawable.bg_method)

        upiSelected.apply {
            text = "●"
            setTextColor(Color.rgb(229, 57, 53))
        }

        bankSelected.apply {
            text = "○"
            setTextColor(Color.rgb(170, 170, 170))
        }
    }

    /**
     * Each label must match a layout text exactly, ignoring case and surrounding spaces. If a
     * label is not found, that button silently gets no listener.
     */
    private fun setupQuickAmounts(view: View) {
        setupAmountButton(view, "₹500") { setAmount(500.0) }
        setupAmountButton(view, "₹1,000") { setAmount(1000.0) }
        setupAmountButton(view, "₹2,000") { setAmount(2000.0) }
        setupAmountButton(view, "MAX") { setMaxAmount() }
    }

    // Quick amount buttons are found by their label text
    private fun setupAmountButton(root: View, text: String, action: () -> Unit) {
        val matches = ArrayList<View>()
        // This search matches views whose text contains the string, ignoring case. The loop below
        // keeps only an exact match and attaches the listener to the first one.
        root.findViewsWithText(matches, text, View.FIND_VIEWS_WITH_TEXT)

        for (match in matches) {
            if (match is TextView && match.text.toString().trim().equals(text, true)) {
                match.setOnClickListener { action() }
                break
            }
        }
    }

    /**
     * Amounts above the balance are refused with a toast and the field is left unchanged.
     * Otherwise whole values print without decimals, so 1000.0 becomes "1000" and 1250.5 becomes
     * "1250.50".
     */
    private fun setAmount(amount: Double) {
        if (amount > availableBalance) {
            Toast.makeText(
                requireContext(),
                "Amount cannot exceed available winnings",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        val displayAmount = if (amount % 1.0 == 0.0) {
            amount.toLong().toString()
        } else {
            String.format(Locale.US, "%.2f", amount)
        }

        withdrawAmount.setText(displayAmount)
        // This moves the cursor to the end of the text the code just inserted.
        withdrawAmount.setSelection(withdrawAmount.text.length)
    }

    private fun setMaxAmount() {
        // This uses the same ₹500 minimum as validateAndSubmit, so MAX is refused when the full
        // balance could not pass submission.
        if (availableBalance < 500.0) {
            Toast.makeText(
                requireContext(),
                "Minimum withdrawal is ₹500",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        setAmount(availableBalance)
    }

    private fun setupWithdrawButton() {
        confirmWithdrawButton.setOnClickListener {
            validateAndSubmit()
        }
    }

    /**
     * The checks run in order and the first one to fail sets an error on the amount field and
     * stops. For example, "" asks for an amount, "abc" is invalid, "750.5" is not whole rupees,
     * "400" is below the minimum, and "1e3" parses to 1000.0 and reaches the balance check.
     */
    private fun validateAndSubmit() {
        val amountText = withdrawAmount.text.toString().trim()

        if (amountText.isEmpty()) {
            withdrawAmount.error = "Enter withdrawal amount"
            return
        }

        val amount = amountText.toDoubleOrNull()

        // The isFinite check rejects values such as NaN or Infinity that text parsing may produce.
        if (amount == null || !amount.isFinite()) {
            withdrawAmount.error = "Enter a valid amount"
            return
        }

        if (amount % 1.0 != 0.0) {
            withdrawAmount.error = "Enter amount in whole rupees"
            return
        }

        if (amount < 500.0) {
            withdrawAmount.error = "Minimum withdrawal is ₹500"
            return
        }

        if (amount > availableBalance) {
            withdrawAmount.error = "Insufficient winning balance"
            return
        }

        // The method is read from the UI state rather than from a stored field.
        if (upiContainer?.visibility == View.VISIBLE) {
            validateUPI(amount)
        } else {
            validateBank(amount)
        }
    }

    private fun validateBank(amount: Double) {
        val holderName = accountHolderName.text.toString().trim()
        val account = accountNumber.text.toString().trim()
        val confirmAccount = confirmAccountNumber.text.toString().trim()
        // The IFSC code is uppercased before the pattern check, so lowercase input is accepted.
        val ifsc = ifscCode.text.toString().trim().uppercase(Locale.ROOT)

        if (holderName.isEmpty()) {
            accountHolderName.error = "Enter account holder name"
            return
        }

        if (account.isEmpty()) {
            accountNumber.error = "Enter account number"
            return
        }

        if (confirmAccount.isEmpty()) {
            confirmAccountNumber.error = "Confirm account number"
            return
        }

        // The comparison is exact and case-sensitive, after the spaces are trimmed from both
        // entries.
        if (account != confirmAccount) {
            confirmAccountNumber.error = "Account numbers do not match"
            return
        }

        if (ifsc.isEmpty()) {
            ifscCode.error = "Enter IFSC code"
            return
        }

        if (!isValidIFSC(ifsc)) {
            ifscCode.error = "Enter a valid IFSC code"
            return
        }

        openReviewScreen(amount, "BANK")
    }

    private fun isValidIFSC(ifsc: String): Boolean {
        // Eleven characters are required: four letters, a literal 0, then six letters or digits,
        // as in "ABCD0123456".
        val regex = Regex("^[A-Z]{4}0[A-Z0-9]{6}$")
        return regex.matches(ifsc)
    }

    private fun validateUPI(amount: Double) {
        val upi = upiId.text.toString().trim()
        val confirmUpi = confirmUpiId.text.toString().trim()

        if (upi.isEmpty()) {
            upiId.error = "Enter UPI ID"
            return
        }

        if (!isValidUPI(upi)) {
            upiId.error = "Enter a valid UPI ID"
            return
        }

        if (confirmUpi.isEmpty()) {
            confirmUpiId.error = "Confirm UPI ID"
            return
        }

        // The UPI IDs match ignoring case, so "Name@bank" confirms "name@bank".
        if (!upi.equals(confirmUpi, true)) {
            confirmUpiId.error = "UPI IDs do not match"
            return
        }

        openReviewScreen(amount, "UPI")
    }

    private fun isValidUPI(upi: String): Boolean {
        // Exactly one "@" is required. Letters, digits, dot, underscore and hyphen may come before
        // it, and letters, digits, dot and hyphen after it, as in "name.1@bank".
        val regex = Regex("^[a-zA-Z0-9._-]+@[a-zA-Z0-9.-]+$")
        return regex.matches(upi)
    }

    /**
     * The fields are read again with the same trimming and uppercasing used during validation, so
     * the values passed on are the ones that were checked. The method key "UPI" or "BANK" tells
     * the receiver which set of keys is present.
     */
    private fun openReviewScreen(amount: Double, method: String) {
        val args =
            Bundle().apply {
                putDouble("amount", amount)
                putString("method", method)

                if (method == "UPI") {
                    putString("upi", upiId.text.toString().trim())
                } else {
                    putString("holder", accountHolderName.text.toString().trim())
                    putString("account", accountNumber.text.toString().trim())
                    putString("confirmAccount", confirmAccountNumber.text.toString().trim())
                    putString("ifsc", ifscCode.text.toString().trim().uppercase(Locale.ROOT))
                }

                // An empty or missing mobile field leaves the key out rather than storing an empty
                // string.
                val phone = mobileNumber?.text?.toString()?.trim().orEmpty()
                if (phone.isNotEmpty()) {
                    putString("mobileNumber", phone)
                }
            }

        val reviewFragment =
            WithdrawalReviewFragment().apply {
                arguments = args
            }

        // This is the id of the container holding this fragment. It is 0 when the fragment was
        // added without a container, and then there is nowhere to replace into.
        val containerId = id

        if (containerId == 0) {
            Toast.makeText(
                requireContext(),
                "Review page container not found",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        // Adding the transaction to the back stack lets Back return to this form. The back button
        // here pops the stack the same way.
        parentFragmentManager.beginTransaction()
            .replace(containerId, reviewFragment)
            .addToBackStack("withdraw_review")
            .commit()
    }

    /**
     * The view may already be gone when this runs, so the lookup is null-safe. For example,
     * 12345.5 is shown as "₹12,345.50".
     */
    private fun updateAvailableWinnings() {
        val formatted = String.format(Locale.US, "₹%,.2f", availableBalance)

        view?.findViewById<TextView>(R.id.withdrawBalance)?.text = formatted
    }
}
