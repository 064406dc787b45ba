/*
 * Binds a list of CricketSeries into RecyclerView rows, showing the name, format, remaining
 * matches, next-match teams with logos, a played-match progress bar and the join button state.
 * onCreateViewHolder inflates item_series, and SeriesViewHolder looks up its child views once.
 * onBindViewHolder reads the series at the given position and fills each view, using fallbacks for
 * blank or missing data. loadTeamLogo fetches logos through Glide, with the default logo as
 * placeholder and error image. updateSeries swaps in a new list and rebinds every row.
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

import java.util.Locale

class CricketSeriesAdapter(
    private var seriesList: List<CricketSeries>,
    private val onClick: (CricketSeries) -> Unit
) : RecyclerView.Adapter<CricketSeriesAdapter.SeriesViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SeriesViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_series, parent, false)

        return SeriesViewHolder(view)
    }

    override fun onBindViewHolder(holder: SeriesViewHolder, position: Int) {
        val series = seriesList[position]

        // The name is trimmed first, so a whitespace-only name also shows the fallback label.
        holder.seriesName.text = series.name.trim().ifBlank { "Cricket Series" }

        // Locale.US keeps the uppercasing the same whatever the device locale is.
        holder.seriesFormat.text = series.format
            .trim()
            .ifBlank { "CRICKET" }
            .uppercase(Locale.US)

        // A negative count is shown as 0 MATCHES.
        val remainingMatches = series.remainingMatches.coerceAtLeast(0)
        holder.matchesLeft.text = "$remainingMatches MATCHES"

        val nextMatch = series.nextMatch

        if (nextMatch != null) {
            // The short name is preferred, then the full name, then "TBA" when both are blank
            // after trimming.
            val homeName = nextMatch.homeShortName
                .trim()
                .ifBlank { nextMatch.homeName.trim() }
                .ifBlank { "TBA" }

            val awayName = nextMatch.awayShortName
                .trim()
                .ifBlank { nextMatch.awayName.trim() }
                .ifBlank { "TBA" }

            holder.homeTeamName.text = homeName
            holder.awayTeamName.text = awayName

            loadTeamLogo(holder.homeTeamLogo, nextMatch.homeLogo)
            loadTeamLogo(holder.awayTeamLogo, nextMatch.awayLogo)
        } else {
            // Rows are recycled, so this branch has to reset both names and logos, or a row would
            // keep the teams of a series it showed before.
            holder.homeTeamName.text = "TBA"
            holder.awayTeamName.text = "TBA"
            holder.homeTeamLogo.setImageResource(R.drawable.bg_logo)
            holder.awayTeamLogo.setImageResource(R.drawable.bg_logo)
        }

        // Series progress bar: share of played matches out of the total.
        val totalMatches = series.totalMatches.coerceAtLeast(1)
        val completedMatches = series.playedMatches.coerceIn(0, totalMatches)
        val progress = ((completedMatches.toFloat() / totalMatches) * 100f).toInt()

        holder.slotProgress.max = 100
        holder.slotProgress.progress = progress.coerceIn(0, 100)

        if (series.canJoin) {
            holder.joinSlotButton.isEnabled = true
            holder.joinSlotButton.alpha = 1f
        } else {
            // A disabled button is also dimmed to 0.45 alpha to show that joining is unavailable.
            holder.joinSlotButton.isEnabled = false
            holder.joinSlotButton.alpha = 0.45f
        }

        holder.itemView.setOnClickListener {
            onClick(series)
        }

        holder.joinSlotButton.setOnClickListener {
            // The canJoin check is repeated here so onClick fires only for joinable series,
            // whatever the button's enabled state.
            if (series.canJoin) {
                onClick(series)
            }
        }
    }

    override fun getItemCount(): Int = seriesList.size

    fun updateSeries(newList: List<CricketSeries>) {
        seriesList = newList
        // The whole list changes at once, so every row is rebound and no per-item change
        // animations run.
        notifyDataSetChanged()
    }

    private fun loadTeamLogo(imageView: ImageView, logoUrl: String?) {
        val safeUrl = logoUrl?.trim().orEmpty()

        // Null, empty or whitespace-only URLs show the default logo without a Glide request, after
        // clearing any pending request from the row's earlier binding.
        if (safeUrl.isBlank()) {
            Glide.with(imageView.context).clear(imageView)
            imageView.setImageResource(R.drawable.bg_logo)
            return
        }

        Glide.with(imageView.context)
            .load(safeUrl)
            .placeholder(R.drawable.bg_logo)
            .error(R.drawable.bg_logo)
            .into(imageView)
    }

    /**
     * Views are looked up once when the holder is created, so each bind only assigns values.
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

        /**
         * The button is typed as a plain View because only its enabled state, alpha and click
         * listener are used.
         */
        val joinSlotButton: View = itemView.findViewById(R.id.joinSlotButton)
    }
}
