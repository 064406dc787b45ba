/*
 * Shows the signed-in user's wallet and starts deposits and withdrawals. The deposit balance and
 * the winning balance are each read once from the user's Firestore document. The newest
 * transactions stream into the RecyclerView adapter through a snapshot listener. Tapping a preset
 * or typing a number both write selectedAmount. The add-money button checks that amount and
 * launches PaymentActivity, and a RESULT_OK reply reloads the balance and history. onViewCreated
 * binds views before wiring or loading anything, onResume reloads once views exist, and
 * onDestroyView detaches the listener.
 */
package com.selroro.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import java.util.Locale

class WalletFragment : Fragment() {

    private lateinit var amount100: TextView
    private lateinit var amount200: TextView
    private lateinit var amount500: TextView
    private lateinit var amount1000: TextView
    private lateinit var amount2000: TextView

    private lateinit var customAmount: EditText
    private lateinit var withdrawBalance: TextView
    private lateinit var addMoneyButton: TextView
    private lateinit var withdrawButton: TextView
    private lateinit var withdrawNow: TextView

    private lateinit var currentBalance: TextView
    private lateinit var totalBalance: TextView
    private lateinit var transactionsRecyclerView: RecyclerView
    private lateinit var transactionAdapter: WalletTransactionAdapter

    /**
     * Amount sent to checkout. Presets, each parseable custom entry and openPaymentCheckout all
     * overwrite it. The default of 100 matches the preset highlighted in onViewCreated.
     */
    private var selectedAmount: Int = 100
    /**
     * Handed to the adapter once in setupRecyclerView; later refreshes go through updateData, and
     * this class never modifies the list itself.
     */
    private val transactionList = mutableListOf<WalletTransaction>()
    /**
     * Holds the live snapshot registration so a reload replaces the old listener instead of
     * stacking another, and so onDestroyView can detach it.
     */
    private var transactionListener: ListenerRegistration? = null

    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()

    /**
     * Registered in a property initializer because registerForActivityResult must be called before
     * the fragment is started. Only RESULT_OK triggers a refresh; a cancelled payment leaves the
     * displayed values as they are.
     */
    private val paymentLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            loadWalletBalance()
            loadTransactionHistory()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.activity_payment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Order matters: every later step touches the lateinit views bound here, and
        // loadTransactionHistory needs the adapter that setupRecyclerView creates.
        initViews(view)
        setupRecyclerView()
        setupAmountButtons()
        setupCustomAmount()
        setupButtons()

        // Highlights the 100 tile and sets the button label so the screen agrees with
        // selectedAmount's default.
        selectPresetAmount(100, amount100)

        loadWalletBalance()
        loadWinningBalance()
        loadTransactionHistory()
    }

    private fun initViews(view: View) {
        amount100 = view.findViewById(R.id.amount100)
        amount200 = view.findViewById(R.id.amount200)
        amount500 = view.findViewById(R.id.amount500)
        amount1000 = view.findViewById(R.id.amount1000)
        amount2000 = view.findViewById(R.id.amount2000)

        customAmount = view.findViewById(R.id.customAmount)
        withdrawBalance = view.findViewById(R.id.withdrawBalance)
        addMoneyButton = view.findViewById(R.id.addMoneyButton)
        withdrawButton = view.findViewById(R.id.withdrawButton)
        withdrawNow = view.findViewById(R.id.withdrawNow)

        currentBalance = view.findViewById(R.id.currentBalance)
        totalBalance = view.findViewById(R.id.totalBalance)
        transactionsRecyclerView = view.findViewById(R.id.transactionsRecyclerView)
    }

    private fun setupRecyclerView() {
    transactionAdapter = WalletTransactionAdapter(transactionList)
    transactionsRecyclerView.layoutManager = LinearLayoutManager(requireContext())
    transactionsRecyclerView.adapter = transactionAdapter
    transactionsRecyclerView.setHasFixedSize(false)
    transactionsRecyclerView.isNestedScrollingEnabled = false
}

    private fun setupAmountButtons() {
        // Each preset hides the keyboard and drops focus first, because selectPresetAmount wipes
        // the custom field the user may be typing in.
        amount100.setOnClickListener {
            hideKeyboard()
            customAmount.clearFocus()
            selectPresetAmount(100, amount100)
        }

        amount200.setOnClickListener {
            hideKeyboard()
            customAmount.clearFocus()
            selectPresetAmount(200, amount200)
        }

        amount500.setOnClickListener {
            hideKeyboard()
            customAmount.clearFocus()
            selectPresetAmount(500, amount500)
        }

        amount1000.setOnClickListener {
            hideKeyboard()
            customAmount.clearFocus()
            selectPresetAmount(1000, amount1000)
        }

        amount2000.setOnClickListener {
            hideKeyboard()
            customAmount.clearFocus()
            selectPresetAmount(2000, amount2000)
        }
    }

    private fun setupCustomAmount() {
        // Tapping the field only removes the highlight; selectedAmount keeps the previous preset
        // until a parseable number is typed.
        customAmount.setOnClickListener {
            clearPresetSelection()
        }

        customAmount.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Example: " 250 " trims to "250", so selectedAmount becomes 250 and the label
                // reads "ADD ₹250 TO WALLET". "abc" fails toIntOrNull and returns with the amount
                // and label unchanged. Empty text resets the label but keeps the last
                // selectedAmount.
                val value = s?.toString()?.trim().orEmpty()

                if (value.isEmpty()) {
                    addMoneyButton.text = "ADD MONEY TO WALLET"
                    return
                }

                val parsed = value.toIntOrNull() ?: return

                selectedAmount = parsed
                clearPresetSelection()
                addMoneyButton.text = "ADD ₹$selectedAmount TO WALLET"
            }
        })
    }

    private fun selectPresetAmount(amount: Int, selectedView: TextView) {
        selectedAmount = amount
        // Clearing the text fires afterTextChanged with an empty value, which sets the generic
        // label. The label assignment below overwrites that, so this line must stay before it.
        customAmount.setText("")

        // Resets all five tiles so exactly one is highlighted after the next line.
        clearPresetSelection()

        selectedView.setBackgroundResource(R.drawable.bg_wallet_amount_selected)
        addMoneyButton.text = "ADD ₹$amount TO WALLET"
    }

    private fun clearPresetSelection() {
        amount100.setBackgroundResource(R.drawable.bg_wallet_amount)
        amount200.setBackgroundResource(R.drawable.bg_wallet_amount)
        amount500.setBackgroundResource(R.drawable.bg_wallet_amount)
        amount1000.setBackgroundResource(R.drawable.bg_wallet_amount)
        amount2000.setBackgroundResource(R.drawable.bg_wallet_amount)
    }

    private fun setupButtons() {
        addMoneyButton.setOnClickListener {
            openPaymentCheckout()
        }

        withdrawButton.setOnClickListener {
            openWithdrawFragment()
        }

        withdrawNow.setOnClickListener {
            openWithdrawFragment()
        }
    }

    private fun openPaymentCheckout() {
        if (auth.currentUser == null) {
            Toast.makeText(requireContext(), "Please login first.", Toast.LENGTH_SHORT).show()
            return
        }

        // Re-reads the field because the watcher silently ignores unparseable text. For example,
        // "12a" or "9999999999" (too large for Int) gives null here and is rejected with a toast.
        val typedAmount = customAmount.text?.toString()?.trim().orEmpty()

        if (typedAmount.isNotEmpty()) {
            val parsedAmount = typedAmount.toIntOrNull()

            if (parsedAmount == null) {
                Toast.makeText(requireContext(), "Please enter a valid amount.", Toast.LENGTH_SHORT).show()
                return
            }

            selectedAmount = parsedAmount
        }

        // Both bounds are inclusive. For example, 50 is refused as too small, 250000 as too large,
        // and 100 and 200000 pass.
        if (selectedAmount < 100) {
            Toast.makeText(requireContext(), "Minimum amount is ₹100.", Toast.LENGTH_SHORT).show()
            return
        }

        if (selectedAmount > 200000) {
            Toast.makeText(requireContext(), "Maximum amount is ₹2,00,000.", Toast.LENGTH_SHORT).show()
            return
        }

        hideKeyboard()

        val intent = Intent(requireContext(), PaymentActivity::class.java).apply {
            // PaymentActivity receives the amount as an Int extra under the key "amount"; its
            // result comes back through paymentLauncher.
            putExtra("amount", selectedAmount)
        }

        paymentLauncher.launch(intent)
    }

    private fun loadWalletBalance() {
        val uid = auth.currentUser?.uid

        if (uid == null) {
            currentBalance.text = "₹0.00"
            totalBalance.text = "₹0.00"
            return
        }

        db.collection("users")
            .document(uid)
            .get()
            .addOnSuccessListener { document ->
                val balance = when (val value = document.get("balance")) {
                    is Number -> value.toDouble()
                    is String -> value.toDoubleOrNull() ?: 0.0
                    else -> 0.0
                }

                // Uses the device's default locale for separators, unlike loadWinningBalance,
                // which pins Locale.US.
                val formattedBalance = "₹%,.2f".format(balance)

                currentBalance.text = formattedBalance
                totalBalance.text = formattedBalance
            }
            .addOnFailureListener {
                // requireContext throws once the fragment is detached, so the toast is skipped
                // when the callback arrives late.
                if (!isAdded) return@addOnFailureListener

                Toast.makeText(
                    requireContext(),
                    "Unable to load wallet.",
                    Toast.LENGTH_SHORT
                ).show()
            }
    }

    private fun loadTransactionHistory() {
        val uid = auth.currentUser?.uid

        if (uid == null) {
            // A signed-out user sees an empty history instead of the previous user's entries.
            transactionAdapter.updateData(emptyList())
            return
        }

        // onViewCreated, onResume and the payment result all call this. Without the removal, each
        // call would add another live listener, and each of them would push updates to the
        // adapter.
        transactionListener?.remove()

        // Firestore needs a composite index for this filter on uid combined with ordering on
        // createdAt; without that index the listener receives an error. At most the 50 newest
        // entries are shown.
        transactionListener = db.collection("transactions")
            .whereEqualTo("uid", uid)
            .orderBy("createdAt", Query.Direction.DESCENDING)
            .limit(50)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    Toast.makeText(
                        requireContext(),
                        error.message ?: "Unable to load transactions.",
                        Toast.LENGTH_SHORT
                    ).show()
                    return@addSnapshotListener
                }

                if (snapshot == null) return@addSnapshotListener

                // Documents that fail to map are skipped
                val transactions = snapshot.documents.mapNotNull { document ->
                    try {
                        // A document whose fields cannot be mapped to WalletTransaction throws
                        // here and becomes null, so mapNotNull drops it.
                        document.toObject(WalletTransaction::class.java)
                    } catch (_: Exception) {
                        null
                    }
                }

                // Each snapshot hands the adapter the full current result set, not a delta.
                transactionAdapter.updateData(transactions)
            }
    }

    private fun openWithdrawFragment() {
        try {
            // Swaps the nav host's content for WithdrawFragment and records it on the back stack,
            // so Back returns to this wallet screen.
            parentFragmentManager.beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.nav_host_fragment, WithdrawFragment(), "withdraw")
                .addToBackStack("wallet_withdraw")
                .commit()
        } catch (_: Exception) {
            // For example, commit throws IllegalStateException after the activity's state is
            // saved; the user gets a toast instead of a crash.
            Toast.makeText(
                requireContext(),
                "Unable to open withdrawal.",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    private fun hideKeyboard() {
        // activity is null when detached, and the safe cast yields null, so hiding the keyboard
        // quietly does nothing.
        val inputMethodManager = activity
            ?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager

        inputMethodManager?.hideSoftInputFromWindow(customAmount.windowToken, 0)
    }

    override fun onResume() {
        super.onResume()
        // Views are only bound once onViewCreated has run
        if (::currentBalance.isInitialized) {
            // On first display this runs right after the loads in onViewCreated, so each load
            // happens twice. The removal inside loadTransactionHistory keeps only one listener
            // alive.
            loadWalletBalance()
            loadWinningBalance()
            loadTransactionHistory()
        }
    }
    private fun loadWinningBalance() {
    val uid = auth.currentUser?.uid

    if (uid == null) {
        withdrawBalance.text = "₹0.00"
        return
    }

    db.collection("users")
        .document(uid)
        .get()
        .addOnSuccessListener { document ->
            val rawValue = document.get("winningBalance")

            // Negative stored values are clamped, so -5 displays as ₹0.00.
            val winningBalance = when (rawValue) {
                is Number -> rawValue.toDouble()
                is String -> rawValue.toDoubleOrNull() ?: 0.0
                else -> 0.0
            }.coerceAtLeast(0.0)

            // Locale.US fixes the separators regardless of device settings, so 1234.5 becomes
            // "₹1,234.50".
            withdrawBalance.text = String.format(
                Locale.US,
                "₹%,.2f",
                winningBalance
            )
        }
        .addOnFailureListener {
            // A failed read shows zero silently instead of a toast.
            withdrawBalance.text = "₹0.00"
        }
}
    override fun onDestroyView() {
        // Detaches the listener with the view so later snapshots cannot update views that are
        // gone; the next onViewCreated registers a fresh one.
        transactionListener?.remove()
        transactionListener = null
        super.onDestroyView()
    }
}
