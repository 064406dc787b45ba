/*
 * Shows each slot prediction as a row where the user picks one of two teams, with a status label
 * and a delete control. Each bind first clears the row's styling, then highlights the team whose
 * name equals the stored selection, then sets the label and enables or dims the team buttons by
 * status. A team click changes the shared model in place, reports it through onTeamSelected and
 * re-binds that row. Delete only reports the item and its position, so changing the list and
 * notifying the adapter are left to the caller.
 */
package com.selroro.app

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView

/**
 * teamA and teamB serve both as button labels and as the values stored in selectedTeam, so
 * matching is by exact string equality; a blank name still gets a placeholder label but is stored
 * blank.
 */
class SlotPredictionAdapter(
    private val predictions: MutableList<SlotPredictionModel>,
    private val teamA: String,
    private val teamB: String,
    private val onTeamSelected: (SlotPredictionModel, String) -> Unit,
    private val onDeletePrediction: (SlotPredictionModel, Int) -> Unit
) : RecyclerView.Adapter<SlotPredictionAdapter.ViewHolder>() {

    /**
     * Looks up the row's views once when the holder is created, so rebinding a recycled row reuses
     * them.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvPredictionNumber: TextView = itemView.findViewById(R.id.tvPredictionNumber)
        val tvPredictionStatus: TextView = itemView.findViewById(R.id.tvPredictionStatus)
        val btnTeamA: TextView = itemView.findViewById(R.id.btnPredictionTeamA)
        val btnTeamB: TextView = itemView.findViewById(R.id.btnPredictionTeamB)
        val btnDeletePrediction: MaterialCardView = itemView.findViewById(R.id.btnDeletePrediction)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_slot_prediction, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val prediction = predictions[position]

        // Prediction Number
        holder.tvPredictionNumber.text = prediction.predictionNumber.toString()

        // Team Names
        holder.btnTeamA.text = teamA.ifBlank { "TEAM A" }
        holder.btnTeamB.text = teamB.ifBlank { "TEAM B" }

        // ================= DEFAULT RESET =================

        resetButton(holder.btnTeamA)
        // Holders are recycled, so styles left by a previous row must be cleared before this row's
        // selection is applied.
        resetButton(holder.btnTeamB)

        holder.itemView.alpha = 1f
        holder.tvPredictionStatus.alpha = 1f

        // ================= SELECTED TEAM =================

        when (prediction.selectedTeam) {

            // teamA is checked first, so if both names are equal only button A is highlighted; a
            // null or unmatched selection leaves both buttons plain.
            teamA -> {
                selectButton(holder.btnTeamA)
            }

            teamB -> {
                selectButton(holder.btnTeamB)
            }
        }

        // ================= STATUS =================

        when (prediction.status) {

            SlotPredictionStatus.PENDING -> {

                // PENDING shows SELECTED only when the stored team matches one of this match's
                // teams; for example, a null selection shows MAKE PREDICTION in grey.
                if (
                    prediction.selectedTeam == teamA ||
                    prediction.selectedTeam == teamB
                ) {

                    holder.tvPredictionStatus.text = "SELECTED"

                    holder.tvPredictionStatus.setTextColor(
                        Color.parseColor("#EF1018")
                    )
                } else {

                    holder.tvPredictionStatus.text = "MAKE PREDICTION"

                    holder.tvPredictionStatus.setTextColor(
                        Color.parseColor("#68758A")
                    )
                }

                enableTeamButtons(holder)
            }

            // ALIVE shows SELECTED without checking which team is stored.
            SlotPredictionStatus.ALIVE -> {

                holder.tvPredictionStatus.text = "SELECTED"

                holder.tvPredictionStatus.setTextColor(
                    Color.parseColor("#EF1018")
                )

                enableTeamButtons(holder)
            }

            SlotPredictionStatus.ELIMINATED -> {

                holder.tvPredictionStatus.text = "✕ ELIMINATED"

                holder.tvPredictionStatus.setTextColor(
                    Color.parseColor("#FF5252")
                )

                // Runs after selectButton, so a selected button in a finished row is still dimmed
                // to 0.45.
                disableTeamButtons(holder)
            }

            SlotPredictionStatus.COMPLETED -> {

                holder.tvPredictionStatus.text = "✓ COMPLETED"

                holder.tvPredictionStatus.setTextColor(
                    Color.parseColor("#EF1018")
                )

                disableTeamButtons(holder)
            }
        }

        // ================= TEAM CLICK =================

        holder.btnTeamA.setOnClickListener {

            // Repeats the status rule on the prediction captured at bind time, in addition to the
            // disabled buttons.
            if (!canSelect(prediction)) return@setOnClickListener

            prediction.selectedTeam = teamA
            // Any new pick, even on an ALIVE prediction, puts the status back to PENDING; after
            // the rebind the label reads SELECTED.
            prediction.status = SlotPredictionStatus.PENDING

            onTeamSelected(prediction, teamA)

            // The position is read at click time because the one from binding may be stale after
            // other rows move; NO_POSITION means the row is no longer bound, so nothing is
            // refreshed.
            val currentPosition = holder.bindingAdapterPosition
            if (currentPosition != RecyclerView.NO_POSITION) {
                notifyItemChanged(currentPosition)
            }
        }

        holder.btnTeamB.setOnClickListener {

            if (!canSelect(prediction)) return@setOnClickListener

            prediction.selectedTeam = teamB
            prediction.status = SlotPredictionStatus.PENDING

            onTeamSelected(prediction, teamB)

            val currentPosition = holder.bindingAdapterPosition
            if (currentPosition != RecyclerView.NO_POSITION) {
                notifyItemChanged(currentPosition)
            }
        }

        // ================= DELETE =================

        holder.btnDeletePrediction.setOnClickListener {

            // Reads the item at the click-time position rather than the one captured when bound,
            // so the callback gets the row actually tapped.
            val currentPosition = holder.bindingAdapterPosition

            if (currentPosition == RecyclerView.NO_POSITION) {
                return@setOnClickListener
            }

            val itemToDelete = predictions[currentPosition]

            onDeletePrediction(itemToDelete, currentPosition)
        }
    }

    // ================= RESET BUTTON =================

    private fun resetButton(button: TextView) {

        button.setBackgroundColor(
            Color.parseColor("#FFFFFF")
        )

        button.setTextColor(
            Color.parseColor("#111111")
        )

        button.alpha = 1f
    }

    // ================= SELECT BUTTON =================

    private fun selectButton(button: TextView) {

        button.setBackgroundColor(
            Color.parseColor("#FFF0F2")
        )

        button.setTextColor(
            Color.parseColor("#EF1018")
        )

        button.alpha = 1f
    }

    // ================= ENABLE =================

    private fun enableTeamButtons(holder: ViewHolder) {

        holder.btnTeamA.isEnabled = true
        holder.btnTeamB.isEnabled = true

        holder.btnTeamA.alpha = 1f
        holder.btnTeamB.alpha = 1f
    }

    // ================= DISABLE =================

    private fun disableTeamButtons(holder: ViewHolder) {

        holder.btnTeamA.isEnabled = false
        holder.btnTeamB.isEnabled = false

        holder.btnTeamA.alpha = 0.45f
        holder.btnTeamB.alpha = 0.45f
    }

    // ================= CAN SELECT =================

    private fun canSelect(prediction: SlotPredictionModel): Boolean {

        // Only PENDING and ALIVE predictions accept a new team pick.
        return prediction.status != SlotPredictionStatus.ELIMINATED &&
                prediction.status != SlotPredictionStatus.COMPLETED
    }

    override fun getItemCount(): Int {
        // The count follows the shared list directly, so whoever changes the list must notify the
        // adapter.
        return predictions.size
    }
}
