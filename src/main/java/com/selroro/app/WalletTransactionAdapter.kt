/*
 * Shows wallet transactions in a RecyclerView, one row per entry. onBindViewHolder reads the
 * entry's type and picks the icon, the fallback title and the sign of the amount. It also formats
 * the date and status, and adds a tap that shows the balance after that entry. The adapter works
 * directly on the list it is given, and updateData replaces that list's contents in place before
 * redrawing.
 */
package com.selroro.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * updateData clears and refills this same list object, so a caller that passes in its own list
 * will see it change.
 */
class WalletTransactionAdapter(
    private val transactions: MutableList<WalletTransaction>
) : RecyclerView.Adapter<WalletTransactionAdapter.TransactionViewHolder>() {

    /**
     * Looks up the five row TextViews once per inflated row, so rebinding a recycled row does not
     * repeat findViewById.
     */
    class TransactionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val transactionIcon: TextView = itemView.findViewById(R.id.transactionIcon)
        val transactionTitle: TextView = itemView.findViewById(R.id.transactionTitle)
        val transactionDate: TextView = itemView.findViewById(R.id.transactionDate)
        val transactionStatus: TextView = itemView.findViewById(R.id.transactionStatus)
        val transactionAmount: TextView = itemView.findViewById(R.id.transactionAmount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TransactionViewHolder {
        // attachToRoot is false because RecyclerView attaches the row view itself; passing parent
        // still lets the layout params resolve.
        val view = LayoutInflater
            .from(parent.context)
            .inflate(R.layout.item_wallet_transaction, parent, false)

        return TransactionViewHolder(view)
    }

    override fun onBindViewHolder(holder: TransactionViewHolder, position: Int) {
        val transaction = transactions[position]

        // Uppercasing makes the match ignore case, so "deposit" and "Deposit" both land in the
        // DEPOSIT branch.
        when (transaction.type.uppercase(Locale.getDefault())) {

            "DEPOSIT" -> {
                holder.transactionIcon.text = "↓"
                holder.transactionTitle.text =
                    transaction.description.ifBlank { "Wallet Added" }

                holder.transactionAmount.text =
                    "+ ₹${formatAmount(transaction.amount)}"
            }

            "WITHDRAW" -> {
                holder.transactionIcon.text = "↑"
                holder.transactionTitle.text =
                    transaction.description.ifBlank { "Withdrawal" }

                holder.transactionAmount.text =
                    "- ₹${formatAmount(transaction.amount)}"
            }

            "WINNING" -> {
                holder.transactionIcon.text = "★"
                holder.transactionTitle.text =
                    transaction.description.ifBlank { "Winnings" }

                holder.transactionAmount.text =
                    "+ ₹${formatAmount(transaction.amount)}"
            }

            else -> {
                // Unknown types get a neutral dot and no sign. With a blank description the raw
                // type string becomes the title, so a "refund" entry shows "refund".
                holder.transactionIcon.text = "•"
                holder.transactionTitle.text =
                    transaction.description.ifBlank { transaction.type }

                holder.transactionAmount.text =
                    "₹${formatAmount(transaction.amount)}"
            }
        }

        // Pattern gives day, short month name, year and 12-hour time with AM/PM. A null createdAt
        // shows "Processing..." instead.
        holder.transactionDate.text =
            transaction.createdAt?.let {
                SimpleDateFormat(
                    "dd MMM yyyy, hh:mm a",
                    Locale.getDefault()
                ).format(it.toDate())
            } ?: "Processing..."

        holder.transactionStatus.text =
            transaction.status.uppercase(Locale.getDefault())

        // The listener is set again on every bind, so a recycled row reports the balanceAfter of
        // the entry now bound to it.
        holder.itemView.setOnClickListener {
            Toast.makeText(
                holder.itemView.context,
                "Balance after transaction: ₹${formatAmount(transaction.balanceAfter)}",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    override fun getItemCount(): Int = transactions.size

    fun updateData(newTransactions: List<WalletTransaction>) {
        transactions.clear()
        transactions.addAll(newTransactions)
        // No diff is computed, so every visible row is rebound after a replace.
        notifyDataSetChanged()
    }

    private fun formatAmount(amount: Double): String {
        // Locale.US fixes the separators to comma grouping and dot decimals on any device, so
        // 1234.5 becomes "1,234.50" and 0.0 becomes "0.00".
        return String.format(Locale.US, "%,.2f", amount)
    }
}
