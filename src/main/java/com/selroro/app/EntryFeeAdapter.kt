/*
 * Shows entry fees in a RecyclerView by inflating item_entry_fee rows and labelling each one with
 * a rupee amount. Tapping the row, its select button or its arrow all pass that row's
 * EntryFeeModel to the same onClick callback.
 */
package com.selroro.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class EntryFeeAdapter(
    private val items: List<EntryFeeModel>,
    private val onClick: (EntryFeeModel) -> Unit
) : RecyclerView.Adapter<EntryFeeAdapter.EntryFeeViewHolder>() {

    class EntryFeeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val entryFee: TextView =
            itemView.findViewById(R.id.tvEntryFee)

        val arrow: TextView =
            itemView.findViewById(R.id.tvArrow)

        val selectFeeButton: View =
            itemView.findViewById(R.id.selectFeeButton)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EntryFeeViewHolder {

        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_entry_fee, parent, false)

        return EntryFeeViewHolder(view)
    }

    override fun onBindViewHolder(holder: EntryFeeViewHolder, position: Int) {

        // Listeners are set again on every bind so a recycled holder always reports the model it
        // currently shows.
        val feeModel = items[position]

        // For example, an entryFee of 50 shows as ₹50 Entry Fee.
        holder.entryFee.text = "₹${feeModel.entryFee} Entry Fee"

        // ROOT CLICK
        holder.itemView.setOnClickListener {
            onClick(feeModel)
        }

        // SELECT FEE BUTTON CLICK
        holder.selectFeeButton.setOnClickListener {
            onClick(feeModel)
        }

        // ARROW CLICK
        holder.arrow.setOnClickListener {
            onClick(feeModel)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
