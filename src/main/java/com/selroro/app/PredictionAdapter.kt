/*
 * A RecyclerView adapter in which each row is a numbered prediction with two team buttons and a
 * remove button. It works directly on the list the caller passes in, so selections and removals
 * change that same list. A team tap stores the team name on the item, rebinds the row so its
 * highlight updates, and reports the item. A remove tap deletes the item, rebinds the rows that
 * shifted, and reports the removed item. Counts and checks are computed on demand by scanning the
 * list.
 */
package com.selroro.app

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * The team names serve as both button labels and stored selection values. If the two names are
 * equal, both buttons highlight together and both counts match.
 */
class PredictionAdapter(
    private val predictions: MutableList<PredictionItem>,
    private val teamA: String,
    private val teamB: String,
    private val onSelectionChanged: (PredictionItem) -> Unit,
    private val onRemoveClicked: (PredictionItem) -> Unit
) : RecyclerView.Adapter<PredictionAdapter.PredictionViewHolder>() {

    inner class PredictionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val predictionNumber: TextView = itemView.findViewById(R.id.tvPredictionNumber)
        val btnTeamA: TextView = itemView.findViewById(R.id.btnTeamA)
        val btnTeamB: TextView = itemView.findViewById(R.id.btnTeamB)
        val aliveStatus: TextView = itemView.findViewById(R.id.tvAliveStatus)
        val removeButton: TextView = itemView.findViewById(R.id.btnRemovePrediction)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PredictionViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_prediction, parent, false)
        return PredictionViewHolder(view)
    }

    /**
     * Listeners are reattached on every bind. They read bindingAdapterPosition at click time
     * instead of capturing position, because removals shift the positions of the rows below.
     */
    override fun onBindViewHolder(holder: PredictionViewHolder, position: Int) {
        val prediction = predictions[position]

        holder.predictionNumber.text = "P${prediction.predictionNumber}"
        holder.btnTeamA.text = teamA
        holder.btnTeamB.text = teamB
        holder.aliveStatus.text = "• ALIVE"

        updateSelectionUI(holder, prediction)

        holder.btnTeamA.setOnClickListener {
            val currentPosition = holder.bindingAdapterPosition
            // NO_POSITION means the row is being removed or awaiting layout, so the click is
            // dropped.
            if (currentPosition == RecyclerView.NO_POSITION) return@setOnClickListener

            predictions[currentPosition].selectedTeam = teamA
            // Rebinding this row runs updateSelectionUI, which moves the highlight to the chosen
            // button.
            notifyItemChanged(currentPosition)
            onSelectionChanged(predictions[currentPosition])
        }

        holder.btnTeamB.setOnClickListener {
            val currentPosition = holder.bindingAdapterPosition
            if (currentPosition == RecyclerView.NO_POSITION) return@setOnClickListener

            predictions[currentPosition].selectedTeam = teamB
            notifyItemChanged(currentPosition)
            onSelectionChanged(predictions[currentPosition])
        }

        holder.removeButton.setOnClickListener {
            val currentPosition = holder.bindingAdapterPosition
            if (currentPosition == RecyclerView.NO_POSITION) return@setOnClickListener

            val removedItem = predictions[currentPosition]
            predictions.removeAt(currentPosition)
            notifyItemRemoved(currentPosition)
            // This rebinds every row after the gap. For example, removing index 1 from five items
            // leaves four, so positions 1 to 3 (count 3) are rebound.
            notifyItemRangeChanged(currentPosition, predictions.size - currentPosition)
            onRemoveClicked(removedItem)
        }
    }

    /**
     * Both buttons are first reset to unselected, because recycled holders may still carry the
     * previous row's highlight.
     */
    private fun updateSelectionUI(holder: PredictionViewHolder, prediction: PredictionItem) {
        holder.btnTeamA.background = createBackground("#101927")
        holder.btnTeamA.setTextColor(Color.WHITE)

        holder.btnTeamB.background = createBackground("#101927")
        holder.btnTeamB.setTextColor(Color.WHITE)

        if (prediction.selectedTeam == teamA) {
            holder.btnTeamA.background = createBackground("#FFC400")
            holder.btnTeamA.setTextColor(Color.BLACK)
        }

        if (prediction.selectedTeam == teamB) {
            holder.btnTeamB.background = createBackground("#FFC400")
            holder.btnTeamB.setTextColor(Color.BLACK)
        }
    }

    /**
     * Each call builds a new drawable, so no two buttons share one background instance.
     */
    private fun createBackground(color: String): GradientDrawable {
        return GradientDrawable().apply {
            setColor(Color.parseColor(color))
            cornerRadius = 4f
        }
    }

    override fun getItemCount(): Int {
        return predictions.size
    }

    /**
     * Past 50 rows, the call does nothing. Numbers come from the highest existing number plus one:
     * removing 2 from 1, 2, 3 gives 4 next, while removing 3 gives 3 again.
     */
    fun addPrediction() {
        if (predictions.size >= 50) {
            return
        }

        val nextNumber = if (predictions.isEmpty()) {
            1
        } else {
            predictions.maxOf { it.predictionNumber } + 1
        }

        predictions.add(PredictionItem(nextNumber))
        notifyItemInserted(predictions.lastIndex)
    }

    fun clearPredictions() {
        predictions.clear()
        notifyDataSetChanged()
    }

    /**
     * The list is a new copy, but its items are the same objects the adapter keeps changing.
     */
    fun getPredictions(): List<PredictionItem> {
        return predictions.toList()
    }

    /**
     * An empty list gives false, and a blank team string counts as unselected.
     */
    fun areAllPredictionsSelected(): Boolean {
        return predictions.isNotEmpty() && predictions.all { !it.selectedTeam.isNullOrBlank() }
    }

    fun getTeamACount(): Int {
        return predictions.count { it.selectedTeam == teamA }
    }

    fun getTeamBCount(): Int {
        return predictions.count { it.selectedTeam == teamB }
    }

    /**
     * Every remaining row counts, since each row is shown as alive.
     */
    fun getAliveCount(): Int {
        return predictions.size
    }
}
