/*
 * Turns a list of joined slots into RecyclerView rows, leaving out any slot with no alive
 * predictions or with an eliminated status. Each row shows the slot number, the series, the match
 * progress and the prediction counts. Its status text, colours, button label and transparency come
 * from the slot's status. Tapping the row or its button hands the bound slot to the owner's
 * callback. Both the row count and the binding read the filtered view, so a position always
 * indexes a filtered slot.
 */
package com.selroro.app

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class MyMatchesAdapter(
    private val items: List<MySlotModel>,
    private val onClick: (MySlotModel) -> Unit
) : RecyclerView.Adapter<MyMatchesAdapter.ViewHolder>() {

    // Only slots that still have alive predictions and are not eliminated are listed
    private val visibleItems: List<MySlotModel>
        get() = items.filter {
            it.alivePredictions > 0 &&
                !it.status.trim().equals("ELIMINATED", true)
        }

    /**
     * Each child view is looked up once per inflated row, so rebinding a recycled row needs no
     * further findViewById calls.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvSlotNumber: TextView = itemView.findViewById(R.id.tvSlotNumber)
        val tvSeriesName: TextView = itemView.findViewById(R.id.tvSeriesName)
        val tvProgress: TextView = itemView.findViewById(R.id.tvProgress)
        val tvCurrentMatch: TextView = itemView.findViewById(R.id.tvCurrentMatch)
        val tvPredictions: TextView = itemView.findViewById(R.id.tvPredictions)
        val tvStatus: TextView = itemView.findViewById(R.id.tvStatus)
        val tvOpen: TextView = itemView.findViewById(R.id.tvOpen)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        // attachToRoot is false because the RecyclerView adds the row itself; the parent is passed
        // only so the layout params are resolved.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_my_match, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(
        holder: ViewHolder,
        position: Int
    ) {
        val item = visibleItems[position]

        holder.tvSlotNumber.text = item.slotNumber.toString()
        holder.tvSeriesName.text = item.seriesName

        // For example, currentMatch 3 and totalMatches 10 give "MATCH 3 / 10".
        holder.tvProgress.text = "MATCH ${item.currentMatch} / ${item.totalMatches}"

        holder.tvCurrentMatch.text = "Current Match ${item.currentMatch}"
        holder.tvPredictions.text =
            "${item.alivePredictions} ALIVE • ${item.totalPredictions} TOTAL"

        // Rows are recycled, so state set for an earlier status, such as the 0.88 alpha of a
        // locked row, is reset before this slot's branch applies its own.
        holder.itemView.alpha = 1f
        holder.tvOpen.visibility = View.VISIBLE
        holder.tvOpen.isEnabled = true
        holder.itemView.isEnabled = true

        // The status is trimmed and upper-cased first, so " locked " takes the LOCKED branch, with
        // label VIEW and alpha 0.88.
        when (item.status.trim().uppercase()) {
            "ACTIVE" -> {
                holder.tvStatus.text = "● ACTIVE"
                holder.tvStatus.setTextColor(Color.parseColor("#167B32"))
                holder.tvOpen.text = "OPEN"
                holder.tvOpen.setTextColor(Color.WHITE)
                holder.tvOpen.setBackgroundColor(Color.parseColor("#EF1018"))
            }

            "LOCKED" -> {
                holder.tvStatus.text = "● LOCKED"
                holder.tvStatus.setTextColor(Color.parseColor("#D88900"))
                holder.tvOpen.text = "VIEW"
                holder.tvOpen.setTextColor(Color.WHITE)
                holder.tvOpen.setBackgroundColor(Color.parseColor("#EF1018"))
                holder.itemView.alpha = 0.88f
            }

            "COMPLETED" -> {
                holder.tvStatus.text = "✓ COMPLETED"
                holder.tvStatus.setTextColor(Color.parseColor("#167B32"))
                holder.tvOpen.text = "VIEW"
                holder.tvOpen.setTextColor(Color.WHITE)
                holder.tvOpen.setBackgroundColor(Color.parseColor("#EF1018"))
                holder.itemView.alpha = 0.92f
            }

            "ELIMINATED" -> {
                holder.tvStatus.text = "✕ ELIMINATED"
                holder.tvStatus.setTextColor(Color.parseColor("#EF1018"))
                holder.tvOpen.text = "VIEW"
                holder.tvOpen.setTextColor(Color.parseColor("#EF1018"))
                holder.itemView.alpha = 0.55f
            }

            "WAITING" -> {
                holder.tvStatus.text = "● WAITING"
                holder.tvStatus.setTextColor(Color.parseColor("#D88900"))
                holder.tvOpen.text = "VIEW"
                holder.tvOpen.setTextColor(Color.WHITE)
                holder.tvOpen.setBackgroundColor(Color.parseColor("#EF1018"))
            }

            else -> {
                // A blank status still reads ACTIVE but in grey; any other unknown status is shown
                // as it came, untrimmed.
                holder.tvStatus.text = item.status.ifBlank { "ACTIVE" }
                holder.tvStatus.setTextColor(Color.parseColor("#68758A"))
                holder.tvOpen.text = "OPEN"
                holder.tvOpen.setTextColor(Color.WHITE)
                holder.tvOpen.setBackgroundColor(Color.parseColor("#EF1018"))
            }
        }

        // The row and the button both report the slot captured at bind time, not a position looked
        // up at click time.
        holder.itemView.setOnClickListener {
            onClick(item)
        }

        holder.tvOpen.setOnClickListener {
            onClick(item)
        }
    }

    override fun getItemCount(): Int {
        return visibleItems.size
    }
}
