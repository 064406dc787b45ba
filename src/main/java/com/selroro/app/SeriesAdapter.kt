/*
 * Shows a list of FirebaseSeries as cards in a RecyclerView, each with name, format, a
 * matches-left count, two team logos and a progress bar. onBindViewHolder fills a card from the
 * list entry at its position and falls back to fixed text when fields are blank. Tapping a card or
 * its join button passes that series to the same onClick callback. updateSeries swaps the whole
 * list and redraws every row.
 */
package com.selroro.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

class SeriesAdapter(
    private var seriesList: List<FirebaseSeries>,
    private val onClick: (FirebaseSeries) -> Unit
) : RecyclerView.Adapter<SeriesAdapter.SeriesViewHolder>() {

    /**
     * Looks up each child view once per inflated row, so rebinding a recycled row does not search
     * the layout again.
     */
    inner class SeriesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val seriesName: TextView = itemView.findViewById(R.id.seriesName)
        val seriesFormat: TextView = itemView.findViewById(R.id.seriesFormat)
        val matchesLeft: TextView = itemView.findViewById(R.id.matchesLeft)
        val homeTeamLogo: ImageView = itemView.findViewById(R.id.homeTeamLogo)
        val awayTeamLogo: ImageView = itemView.findViewById(R.id.awayTeamLogo)
        val homeTeamName: TextView = itemView.findViewById(R.id.homeTeamName)
        val awayTeamName: TextView = itemView.findViewById(R.id.awayTeamName)
        val slotProgress: ProgressBar = itemView.findViewById(R.id.slotProgress)
        val joinSlotButton: View = itemView.findViewById(R.id.joinSlotButton)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SeriesViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_series, parent, false)
        return SeriesViewHolder(view)
    }

    override fun onBindViewHolder(holder: SeriesViewHolder, position: Int) {
        val series = seriesList[position]
        holder.seriesName.text = series.name.ifBlank { "Cricket Series" }
        holder.seriesFormat.text = series.format.ifBlank { "CRICKET" }
        // Uses the stored remainingMatches when it is positive. Otherwise it derives the count:
        // total 10 and current 4 give 10 - 4 + 1 = 7, which counts the current match as left, and
        // the result never drops below 0.
        val left = if (series.remainingMatches > 0) {
            series.remainingMatches
        } else {
            (series.totalMatches - series.currentGlobalMatch + 1).coerceAtLeast(0)
        }
        holder.matchesLeft.text = "$left MATCHES"
        // Tries the short name first, then the full name, then TBA if both are blank.
        holder.homeTeamName.text = series.homeTeamShortName.ifBlank { series.homeTeamName }.ifBlank { "TBA" }
        loadLogo(holder.homeTeamLogo, series.homeTeamLogo)
        holder.awayTeamName.text = series.awayTeamShortName.ifBlank { series.awayTeamName }.ifBlank { "TBA" }
        loadLogo(holder.awayTeamLogo, series.awayTeamLogo)
        // Clamping avoids dividing by zero and keeps progress between 0 and 100. Total 0 becomes 1
        // and current becomes 1, giving 100; total 8 with current 2 gives 25.
        val safeTotal = series.totalMatches.coerceAtLeast(1)
        val safeCurrent = series.currentGlobalMatch.coerceIn(1, safeTotal)
        holder.slotProgress.progress = ((safeCurrent.toFloat() / safeTotal.toFloat()) * 100f).toInt()

        // The card and the join button report the same series, so the callback cannot tell which
        // one was tapped.
        holder.itemView.setOnClickListener {
            onClick(series)
        }

        holder.joinSlotButton.setOnClickListener {
            onClick(series)
        }
    }

    override fun getItemCount() = seriesList.size

    /**
     * Replaces the list reference and redraws every row instead of working out item-level changes.
     */
    fun updateSeries(newList: List<FirebaseSeries>) {
        seriesList = newList
        notifyDataSetChanged()
    }

    /**
     * A blank URL sets the default logo directly. Otherwise Glide loads the URL and shows the same
     * drawable while loading and on failure.
     */
    private fun loadLogo(imageView: ImageView, url: String) {
        if (url.isBlank()) {
            imageView.setImageResource(R.drawable.bg_logo)
        } else {
            Glide.with(imageView.context)
                .load(url)
                .placeholder(R.drawable.bg_logo)
                .error(R.drawable.bg_logo)
                .into(imageView)
        }
    }
}
