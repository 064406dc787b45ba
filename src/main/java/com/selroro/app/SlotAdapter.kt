/*
 * Adapter that lists slots in a RecyclerView, hides any slot whose number appears in
 * usedSlotNumbers, and styles each row by its SlotStatus. The item count and each bind both
 * recompute the filtered list from the constructor inputs, so positions always index into that
 * filtered view. Only OPEN rows forward taps to the onClick callback, from either the whole row or
 * its status container. The other states replace those listeners so that recycled rows stop
 * reacting.
 */
package com.selroro.app

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class SlotAdapter(
    private val slots: List<SlotModel>,
    private val usedSlotNumbers: Set<Int>,
    private val onClick: (SlotModel) -> Unit
) : RecyclerView.Adapter<SlotAdapter.SlotViewHolder>() {

    /**
     * Recomputed on every access, with a full pass over slots each time; e.g. slots numbered 1, 2,
     * 3 with used {2} yield [1, 3], so the count is 2 and position 1 binds slot 3.
     */
    private val visibleSlots: List<SlotModel>
        get() = slots.filterNot { usedSlotNumbers.contains(it.slotNumber) }

    class SlotViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvSlotNumber: TextView = itemView.findViewById(R.id.tvSlotNumber)
        val tvMatchRange: TextView = itemView.findViewById(R.id.tvMatchRange)
        val tvStartMatch: TextView = itemView.findViewById(R.id.tvStartMatch)
        val tvEndMatch: TextView = itemView.findViewById(R.id.tvEndMatch)

        /**
         * Status container; its label is looked up inside it rather than from the whole row.
         */
        val tvSlotStatus: LinearLayout = itemView.findViewById(R.id.tvSlotStatus)
        val tvSlotStatusText: TextView = tvSlotStatus.findViewById(R.id.tvSlotStatusText)
        val tvStatusSub: TextView = itemView.findViewById(R.id.tvStatusSub)
        val tvSlotArrow: TextView = itemView.findViewById(R.id.tvSlotArrow)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SlotViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_slot, parent, false)

        return SlotViewHolder(view)
    }

    override fun onBindViewHolder(holder: SlotViewHolder, position: Int) {
        // Filtered once into a local so the index check and the slot come from the same list
        // within this bind.
        val visibleList = visibleSlots
        val slot = visibleList[position]

        holder.tvSlotNumber.text = slot.slotNumber.toString()
        holder.tvMatchRange.text = "Match ${slot.startMatch} - ${slot.endMatch}"
        holder.tvStartMatch.text = slot.startMatch.toString()
        holder.tvEndMatch.text = slot.endMatch.toString()

        // Reset state before applying new bind state so recycled rows don't leak old style/click.
        holder.itemView.alpha = 1f
        holder.tvSlotStatus.visibility = View.VISIBLE
        holder.tvSlotArrow.visibility = View.VISIBLE
        holder.tvSlotStatus.isEnabled = true
        holder.itemView.isEnabled = true

        // Every branch sets both texts, the four colors, arrow visibility, status alpha and both
        // click listeners, so none of these carry over from a recycled row; item alpha stays at
        // the reset value of 1 except for CLOSED.
        when (slot.status) {
            SlotStatus.OPEN -> {
                holder.tvSlotStatusText.text = "JOIN NOW"
                holder.tvStatusSub.text = "Starts at\nMatch ${slot.startMatch}"

                holder.tvSlotStatusText.setTextColor(Color.WHITE)
                holder.tvStatusSub.setTextColor(Color.parseColor("#68758A"))
                holder.tvSlotNumber.setTextColor(Color.parseColor("#EF1018"))
                holder.tvMatchRange.setTextColor(Color.parseColor("#111111"))

                holder.tvSlotArrow.visibility = View.VISIBLE
                holder.tvSlotStatus.alpha = 1f
                holder.itemView.alpha = 1f

                // The row and the status container invoke the same callback with the slot captured
                // in this bind.
                holder.itemView.setOnClickListener {
                    onClick(slot)
                }

                holder.tvSlotStatus.setOnClickListener {
                    onClick(slot)
                }
            }

            SlotStatus.UPCOMING -> {
                holder.tvSlotStatusText.text = "UPCOMING"
                holder.tvStatusSub.text = "Opens at\nMatch ${slot.startMatch}"

                holder.tvSlotStatusText.setTextColor(Color.WHITE)
                holder.tvStatusSub.setTextColor(Color.parseColor("#68758A"))
                holder.tvSlotNumber.setTextColor(Color.parseColor("#111111"))
                holder.tvMatchRange.setTextColor(Color.parseColor("#111111"))

                // Upcoming rows should not look interactive.
                holder.tvSlotArrow.visibility = View.GONE
                holder.tvSlotStatus.alpha = 1f
                holder.tvSlotStatus.setOnClickListener(null)
                // An empty listener replaces any onClick listener left over from an earlier OPEN
                // bind of this recycled view, so taps here do nothing.
                holder.itemView.setOnClickListener { }
            }

            SlotStatus.CLOSED -> {
                holder.tvSlotStatusText.text = "CLOSED"
                holder.tvStatusSub.text = "Match ${slot.startMatch}\nStarted"

                holder.tvSlotStatusText.setTextColor(Color.parseColor("#7F8999"))
                holder.tvStatusSub.setTextColor(Color.parseColor("#8B94A3"))
                holder.tvSlotNumber.setTextColor(Color.parseColor("#9AA3B1"))
                holder.tvMatchRange.setTextColor(Color.parseColor("#6F7887"))

                holder.tvSlotArrow.visibility = View.GONE
                holder.tvSlotStatus.alpha = 0.7f
                // The whole row is dimmed along with the status container, so closed slots read as
                // inactive.
                holder.itemView.alpha = 0.72f

                holder.tvSlotStatus.setOnClickListener(null)
                holder.itemView.setOnClickListener { }
            }
        }
    }

    /**
     * Must apply the same filter as onBindViewHolder; otherwise positions could run past the
     * filtered list.
     */
    override fun getItemCount(): Int = visibleSlots.size
}
