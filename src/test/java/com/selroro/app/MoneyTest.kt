/*
 * Drives the wallet tab, the withdraw form and the withdrawal review screen under Robolectric
 * against seeded Firestore documents. Each test checks rendered text, background drawables,
 * toasts, started intents and stored requests. Small Activity extensions read text, click then
 * idle, type, read field errors and find the fragment in the nav host, so each test reads as a
 * sequence of user actions. Transactions are seeded with createdAt set back by a chosen age, which
 * controls their order on screen. Review tests host WithdrawalReviewFragment alone with a
 * hand-built argument Bundle, confirm, and then read the withdrawalRequests collection.
 */
package com.selroro.app

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.Timestamp
import com.selroro.app.billing.PaymentService
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Jobs 11 (wallet), 12 (withdraw form) and 13 (withdrawal submit). */
class MoneyTest : AppTest() {

    /**
     * Works for buttons and EditTexts as well as labels, since both extend TextView.
     */
    private fun Activity.t(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Calls idle() after the click so work the click queued has run before the next assertion
     * reads the screen.
     */
    private fun Activity.click(id: Int) { findViewById<View>(id).performClick(); idle() }
    private fun Activity.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)
    /**
     * Returns null when the EditText has no error set.
     */
    private fun Activity.err(id: Int) = findViewById<EditText>(id).error?.toString()
    /**
     * The cast is needed because plain Activity has no supportFragmentManager; the result is
     * whatever fragment currently fills nav_host_fragment.
     */
    private fun Activity.shown(): Fragment? = (this as FragmentActivity).supportFragmentManager.findFragmentById(R.id.nav_host_fragment)
    /**
     * Resource id the background drawable was inflated from, read through Robolectric's drawable
     * shadow; it tells a selected amount chip from an unselected one.
     */
    private fun View.res() = shadowOf(background).createdFromResId

    private fun wallet(): Activity = mainTab(R.id.nav_wallet)

    /**
     * Status is always success; createdAt is now minus ageMs, so a larger age means an older
     * entry, e.g. ageMs 60_000 is one minute ago.
     */
    private fun tx(uid: String, type: String, amount: Double, ageMs: Long) = mapOf(
        "uid" to uid, "type" to type, "amount" to amount, "status" to "success",
        "createdAt" to Timestamp(Date(System.currentTimeMillis() - ageMs)))

    /**
     * Creates and binds a fresh holder for every adapter position without any layout, then reads
     * the icon, title, amount and date cells of each row in that order.
     */
    private fun rows(rv: RecyclerView): List<List<String>> {
        val ad = rv.adapter!!
        return (0 until ad.itemCount).map { i ->
            val h = ad.onCreateViewHolder(rv, ad.getItemViewType(i))
            // The adapter's holder type is unknown here, so the cast is what allows
            // onBindViewHolder to be called with a plain ViewHolder.
            @Suppress("UNCHECKED_CAST")
            (ad as RecyclerView.Adapter<RecyclerView.ViewHolder>).onBindViewHolder(h, i)
            listOf(R.id.transactionIcon, R.id.transactionTitle, R.id.transactionAmount, R.id.transactionDate)
                .map { h.itemView.findViewById<TextView>(it).text.toString() }
        }
    }

    @Test
    fun walletShowsBalancesTransactionsAndOpensPaymentAndWithdraw() {
        val uid = signIn()
        // A negative winningBalance is expected to show as ₹0.00 in the withdraw balance, while
        // balance fills both the current and total fields.
        put("users/$uid", "balance" to 1234.5, "winningBalance" to -20)
        // Deposit i is i minutes old, so t1 is the newest; all share one amount, so the first row
        // can be checked without knowing which 50 were kept.
        for (i in 1..52) ref("transactions/t$i").set(tx(uid, "DEPOSIT", 1234.5, i * 60_000L))
        // Belongs to another uid, so it must not appear in this user's list.
        ref("transactions/other").set(tx("someoneElse", "WINNING", 5.0, 0))
        val a = wallet()
        assertEquals("₹1,234.50", a.t(R.id.currentBalance))
        assertEquals("₹1,234.50", a.t(R.id.totalBalance))
        assertEquals("₹0.00", a.t(R.id.withdrawBalance))

        val rv = a.findViewById<RecyclerView>(R.id.transactionsRecyclerView)
        // 52 own deposits are seeded and the foreign one is excluded, yet only 50 rows are
        // expected.
        assertEquals(50, rv.adapter!!.itemCount)
        assertEquals(listOf("↓", "Wallet Added", "+ ₹1,234.50"), rows(rv)[0].take(3))
        // A withdrawal one second old is newer than every deposit, so after idle() it must be the
        // top row, with no need to reopen the screen.
        ref("transactions/new").set(tx(uid, "WITHDRAW", 300.0, 1000))
        idle()
        assertEquals(listOf("↑", "Withdrawal", "- ₹300.00"), rows(rv)[0].take(3))

        // Selecting 500 swaps that chip to the selected background, leaves the other chips on the
        // plain one and rewrites the button label.
        a.click(R.id.amount500)
        assertEquals(R.drawable.bg_wallet_amount_selected, a.findViewById<View>(R.id.amount500).res())
        assertEquals(R.drawable.bg_wallet_amount, a.findViewById<View>(R.id.amount100).res())
        assertEquals("ADD ₹500 TO WALLET", a.t(R.id.addMoneyButton))
        // The add button starts PaymentActivity for a result, with the chosen amount as an int
        // extra.
        a.click(R.id.addMoneyButton)
        val pay = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(PaymentActivity::class.java.name, pay.component!!.className)
        assertEquals(500, pay.getIntExtra("amount", 0))

        // With the default PaymentService in place, the payment is expected to fail: the activity
        // toasts, sets RESULT_CANCELED and finishes.
        val unpaid = Robolectric.buildActivity(PaymentActivity::class.java, pay).setup().get()
        assertEquals("Payment of ₹500 was not completed", lastToast())
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unpaid).resultCode)
        assertTrue(unpaid.isFinishing)
        // PaymentService.instance is a replaceable global, so the test swaps in a service that
        // reports success at once and restores the saved one in finally, leaving later tests on
        // the default.
        val stub = PaymentService.instance
        PaymentService.instance = object : PaymentService() {
            override fun pay(activity: Activity, amount: Int, onResult: (Boolean) -> Unit) = onResult(true)
        }
        try {
            val paid = Robolectric.buildActivity(PaymentActivity::class.java, pay).setup().get()
            assertEquals(Activity.RESULT_OK, shadowOf(paid).resultCode)
            assertTrue(paid.isFinishing)
        } finally {
            PaymentService.instance = stub
        }
        // The stored balance is raised before RESULT_OK is delivered, so the wallet must show the
        // stored value afterward: 1234.5 + 500 = 1734.5.
        put("users/$uid", "balance" to 1734.5)
        // Delivers the result to the wallet as if PaymentActivity had returned it.
        shadowOf(a).receiveResult(pay, Activity.RESULT_OK, null)
        idle()
        assertEquals("₹1,734.50", a.t(R.id.currentBalance))

        // Withdraw opens WithdrawFragment in the nav host and adds exactly one back stack entry,
        // so back returns to the wallet.
        a.click(R.id.withdrawButton)
        assertTrue(a.shown() is WithdrawFragment)
        assertEquals(1, (a as FragmentActivity).supportFragmentManager.backStackEntryCount)
    }

    @Test
    fun walletAmountLimits() {
        signIn()
        val a = wallet()
        // A typed custom amount rewrites the button label and leaves the preset chips unselected.
        a.type(R.id.customAmount, "250")
        assertEquals("ADD ₹250 TO WALLET", a.t(R.id.addMoneyButton))
        assertEquals(R.drawable.bg_wallet_amount, a.findViewById<View>(R.id.amount100).res())
        // Covers below the minimum (including a negative), above the maximum, and a fractional
        // value; the typed value is the assertion message, so a failure names the case.
        for ((typed, toast) in listOf("99" to "Minimum amount is ₹100.", "-5" to "Minimum amount is ₹100.",
                "200001" to "Maximum amount is ₹2,00,000.", "12.5" to "Please enter a valid amount.")) {
            a.type(R.id.customAmount, typed)
            a.click(R.id.addMoneyButton)
            assertEquals(typed, toast, lastToast())
            assertNull(typed, nextStarted())
        }
        // Both bounds are inclusive: 100 and 200000 each start the payment activity with that
        // exact amount.
        for (ok in listOf(100, 200000)) {
            a.type(R.id.customAmount, "$ok")
            a.click(R.id.addMoneyButton)
            assertEquals(ok, nextStarted()!!.getIntExtra("amount", 0))
        }
    }

    @Test
    fun transactionRowsByType() {
        // The adapter is built directly from a list, with no database involved, to check how each
        // type maps to icon, title and sign.
        val rv = RecyclerView(app).apply { layoutManager = LinearLayoutManager(app) }
        rv.adapter = WalletTransactionAdapter(mutableListOf(
            WalletTransaction(type = "winning", amount = 1234567.5, createdAt = Timestamp.now()),
            WalletTransaction(type = "BONUS", amount = 10.0)))
        val (win, bonus) = rows(rv)
        assertEquals(listOf("★", "Winnings", "+ ₹1,234,567.50"), win.take(3))
        assertEquals(listOf("•", "BONUS", "₹10.00", "Processing..."), bonus)
    }

    /**
     * The winning parameter is Any so a test can store the balance as a number or as a string; the
     * helper signs in, opens the wallet and taps withdraw now.
     */
    private fun withdraw(winning: Any): Activity {
        put("users/${signIn()}", "winningBalance" to winning)
        return wallet().also { it.click(R.id.withdrawNow) }
    }

    /**
     * findViewsWithText matches case-insensitive substrings, so first{} keeps only the view whose
     * text equals the label exactly.
     */
    private fun Activity.quick(label: String) {
        val found = ArrayList<View>()
        window.decorView.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT)
        found.first { (it as TextView).text.toString() == label }.performClick()
        idle()
    }

    @Test
    fun withdrawFormSwitchesMethodsFillsQuickAmountsAndOpensReview() {
        val a = withdraw(1500)
        // 1500 winnings show with two decimals and thousands grouping.
        assertEquals("₹1,500.00", a.t(R.id.withdrawBalance))
        // Bank and UPI groups are checked through the parent of one field each; the two toggle as
        // a pair.
        val bank = a.findViewById<View>(R.id.accountHolderName).parent as View
        val upi = a.findViewById<View>(R.id.upiId).parent as View
        assertEquals(View.VISIBLE to View.GONE, bank.visibility to upi.visibility)
        a.click(R.id.upiOption)
        assertEquals(View.GONE to View.VISIBLE, bank.visibility to upi.visibility)
        a.click(R.id.bankOption)
        assertEquals(View.VISIBLE to View.GONE, bank.visibility to upi.visibility)

        // ₹1,000 fills plain digits; ₹2,000 exceeds the 1500 winnings, so it toasts and keeps
        // 1000; MAX fills the whole winning balance.
        a.quick("₹1,000")
        assertEquals("1000", a.t(R.id.withdrawAmount))
        a.quick("₹2,000")
        assertEquals("Amount cannot exceed available winnings", lastToast())
        assertEquals("1000", a.t(R.id.withdrawAmount))
        a.quick("MAX")
        assertEquals("1500", a.t(R.id.withdrawAmount))

        // The holder name has surrounding spaces and the IFSC is lowercase; the review arguments
        // are expected trimmed and uppercased.
        a.type(R.id.accountHolderName, " Asha Rao ")
        a.type(R.id.accountNumber, "123456")
        a.type(R.id.confirmAccountNumber, "123456")
        a.type(R.id.ifscCode, "sbin0001234")
        a.type(R.id.mobileNumber, "9876543210")
        a.click(R.id.confirmWithdrawButton)
        val review = a.shown() as WithdrawalReviewFragment
        val args = review.requireArguments()
        // The amount travels as a double, and the review shows it without grouping as ₹1500.00.
        assertEquals(1500.0, args.getDouble("amount"), 0.0)
        assertEquals(listOf("BANK", "Asha Rao", "123456", "123456", "SBIN0001234", "9876543210"),
            listOf("method", "holder", "account", "confirmAccount", "ifsc", "mobileNumber").map { args.getString(it) })
        assertEquals("₹1500.00", a.t(R.id.reviewAmount))
    }

    @Test
    fun withdrawFormValidations() {
        // Winnings stored as the string "1500" are still treated as 1500.
        val a = withdraw("1500")
        a.quick("₹500")
        assertEquals("500", a.t(R.id.withdrawAmount))
        // Clears the field's error first, so the assertion sees the error set by this click, then
        // requires the form to stay on WithdrawFragment.
        fun refused(field: Int, text: String) {
            a.findViewById<EditText>(field).error = null
            a.click(R.id.confirmWithdrawButton)
            assertEquals(text, a.err(field))
            assertTrue(a.shown() is WithdrawFragment)
        }
        // Each triple is field, expected error, then the text typed to get past it; the next case
        // only runs after that text is in place, so the list steps through the form in order.
        fun refuseEach(cases: List<Triple<Int, String, String>>) = cases.forEach { (field, err, next) ->
            refused(field, err)
            a.type(field, next)
        }
        // Empty, unparsable, fractional, below 500 and above the 1500 winnings each give a
        // distinct message on the amount field.
        for ((amount, text) in listOf("" to "Enter withdrawal amount", "." to "Enter a valid amount",
                "750.5" to "Enter amount in whole rupees", "499" to "Minimum withdrawal is ₹500",
                "1501" to "Insufficient winning balance")) {
            a.type(R.id.withdrawAmount, amount)
            refused(R.id.withdrawAmount, text)
        }
        a.type(R.id.withdrawAmount, "1500")
        // A confirm number of 112 against 111 is caught on the confirm field; SBIN1001234 is
        // refused as an IFSC code and SBIN0001234 accepted.
        val bank = listOf(
            Triple(R.id.accountHolderName, "Enter account holder name", "Asha"),
            Triple(R.id.accountNumber, "Enter account number", "111"),
            Triple(R.id.confirmAccountNumber, "Confirm account number", "112"),
            Triple(R.id.confirmAccountNumber, "Account numbers do not match", "111"),
            Triple(R.id.ifscCode, "Enter IFSC code", "SBIN1001234"),
            Triple(R.id.ifscCode, "Enter a valid IFSC code", "SBIN0001234"))
        refuseEach(bank)
        // After switching to UPI, only the UPI fields are validated and sent.
        a.click(R.id.upiOption)
        // An ID with a space is refused; the final confirm value differs from the UPI ID only in
        // letter case and is accepted, while one with an extra character is not.
        val upi = listOf(
            Triple(R.id.upiId, "Enter UPI ID", "asha rao@upi"),
            Triple(R.id.upiId, "Enter a valid UPI ID", "Asha.Rao@okbank"),
            Triple(R.id.confirmUpiId, "Confirm UPI ID", "asha.rao@OKBANK2"),
            Triple(R.id.confirmUpiId, "UPI IDs do not match", "asha.rao@OKBANK"))
        refuseEach(upi)
        a.click(R.id.confirmWithdrawButton)
        val args = (a.shown() as WithdrawalReviewFragment).requireArguments()
        // The UPI ID keeps its typed case, and no holder argument is sent for UPI.
        assertEquals(listOf("UPI", "Asha.Rao@okbank", null), listOf("method", "upi", "holder").map { args.getString(it) })
    }

    /**
     * Winnings are fixed at 2000. Double values go in with putDouble and every other value is cast
     * to String, so only those two types can be passed.
     */
    private fun review(uid: String, vararg args: Pair<String, Any>): FragmentActivity {
        put("users/$uid", "winningBalance" to 2000)
        val a = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        a.setTheme(R.style.Theme_KING11S)
        val f = WithdrawalReviewFragment().apply {
            arguments = Bundle().apply {
                args.forEach { (k, v) -> if (v is Double) putDouble(k, v) else putString(k, v as String) }
            }
        }
        // commitNow attaches the fragment synchronously, so its views exist when the helper
        // returns.
        a.supportFragmentManager.beginTransaction().add(android.R.id.content, f).commitNow()
        return a
    }

    /**
     * Reads .result without waiting, so it relies on the get task having already finished.
     */
    private fun requests() = db.collection("withdrawalRequests").get().result.documents

    @Test
    fun reviewConfirmCreatesWithdrawalAndShowsRequestId() {
        val uid = signIn()
        // 1500 is within the 2000 winnings seeded by review(), so the request is expected to be
        // written.
        val a = review(uid, "amount" to 1500.0, "method" to "UPI", "upi" to "asha@okbank")
        assertEquals(listOf("₹1500.00", "UPI", "UPI ID: asha@okbank"),
            listOf(R.id.reviewAmount, R.id.reviewMethod, R.id.reviewUPI).map { a.t(it) })
        // Bank details are hidden for a UPI withdrawal.
        assertEquals(View.GONE, a.findViewById<View>(R.id.reviewBankDetails).visibility)
        a.click(R.id.confirmWithdrawalButton)
        val req = requests().single()
        // Only these four fields are compared; any other stored fields are ignored.
        assertEquals(mapOf("amount" to 1500.0, "method" to "UPI", "upiId" to "asha@okbank", "uid" to uid),
            req.data!!.filterKeys { it in setOf("amount", "method", "upiId", "uid") })
        val shown = a.supportFragmentManager.findFragmentById(android.R.id.content)
        assertTrue(shown is WithdrawalSubmittedFragment)
        // The submitted screen shows the new document's id as the request id.
        assertEquals(req.id, a.t(R.id.submittedRequestId))
        assertEquals("₹1500.00", a.t(R.id.submittedAmount))
    }

    @Test
    fun reviewFailureUnlocksConfirm() {
        // 2500 exceeds the 2000 seeded winnings, so confirming must fail.
        val a = review(signIn(), "amount" to 2500.0, "method" to "BANK", "holder" to "Asha",
            "account" to "111", "confirmAccount" to "111", "ifsc" to "SBIN0001234")
        assertEquals(listOf("Bank Account", "Account Holder: Asha", "Account Number: 111", "IFSC: SBIN0001234"),
            listOf(R.id.reviewMethod, R.id.reviewAccountHolder, R.id.reviewAccountNumber, R.id.reviewIFSC).map { a.t(it) })
        a.click(R.id.confirmWithdrawalButton)
        // Both amounts appear in Kotlin's default Double format, as 2500.0 and 2000.0.
        assertEquals("Withdrawal amount 2500.0 is more than the winning balance 2000.0", lastToast())
        val button = a.findViewById<TextView>(R.id.confirmWithdrawalButton)
        // After the failure the button gets back its label and enabled state, no request is
        // written and the review stays on screen.
        assertEquals("Confirm Withdrawal", button.text.toString())
        assertTrue(button.isEnabled)
        assertTrue(requests().isEmpty())
        assertTrue(a.supportFragmentManager.findFragmentById(android.R.id.content) is WithdrawalReviewFragment)
    }
}
