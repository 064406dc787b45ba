/*
 * Binds a list of match records to scrollable rows, turning each record's raw, nullable fields
 * into display text with fixed fallbacks. onCreateViewHolder inflates a row and caches its text
 * views in MatchViewHolder, and onBindViewHolder then fills them with team names, a status label,
 * a title, a local date and a countdown. The date and the countdown both come from one raw
 * timestamp, parsed as GMT by trying patterns in order. updateMatches swaps the whole list and
 * redraws every row, and a tap on a row's join button passes that row's record to the callback
 * given at construction.
 */
package com.selroro.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class CricketMatchAdapter(
    private var matches: List<CricketMatch>,
    private val onJoinClick: (CricketMatch) -> Unit
) : RecyclerView.Adapter<CricketMatchAdapter.MatchViewHolder>() {

    /**
     * Looks up each row view once when the holder is created, so every later bind reuses these
     * references instead of searching the layout again.
     */
    class MatchViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val matchStatus: TextView =
            itemView.findViewById(R.id.matchStatus)

        val matchTitle: TextView =
            itemView.findViewById(R.id.matchTitle)

        val matchTeams: TextView =
            itemView.findViewById(R.id.matchTeams)

        val matchDate: TextView =
            itemView.findViewById(R.id.matchDate)

        val matchType: TextView =
            itemView.findViewById(R.id.matchType)

        val matchCountdown: TextView =
            itemView.findViewById(R.id.matchCountdown)

        val joinGameButton: TextView =
            itemView.findViewById(R.id.joinGameButton)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): MatchViewHolder {

        // Passes the parent with attachToRoot false, because the RecyclerView attaches the row
        // itself while the layout's params still resolve against the parent.
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.item_cricket_match,
            parent,
            false
        )

        return MatchViewHolder(view)
    }

    override fun onBindViewHolder(
        holder: MatchViewHolder,
        position: Int
    ) {

        val match = matches[position]

        // Prefer the plain team list, fall back to the team info names
        val team1 = match.teams
            ?.getOrNull(0)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: match.teamInfo
            ?.getOrNull(0)
            ?.name
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: "Team 1"

        // Uses the same two-step fallback at index 1; for example, a teams list holding only one
        // name with teamInfo absent yields "Team 2".
        val team2 = match.teams
            ?.getOrNull(1)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: match.teamInfo
            ?.getOrNull(1)
            ?.name
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: "Team 2"

        val status = match.status?.trim()

        // Checks run in order and ignore case, so "live" is tested before the completion words.
        // "Match won by 4 runs" becomes COMPLETED, while a null or empty status, or text matching
        // none of the words, shows UPCOMING.
        holder.matchStatus.text =
            when {

                status.isNullOrEmpty() ->
                    "UPCOMING"

                // status is known to be non-null here because isNullOrEmpty returned false.
                status.contains(
                    "live",
                    true
                ) -> "LIVE"

                status.contains(
                    "won",
                    true
                ) -> "COMPLETED"

                status.contains(
                    "completed",
                    true
                ) -> "COMPLETED"

                status.contains(
                    "finished",
                    true
                ) -> "COMPLETED"

                else -> "UPCOMING"
            }

        // Builds the title from the resolved team names when name is null or blank after trimming.
        holder.matchTitle.text =
            match.name?.trim()?.takeIf {
                it.isNotEmpty()
            } ?: "$team1 vs $team2"

        holder.matchTeams.text =
            "$team1  VS  $team2"

        // Prefers dateTimeGMT over date. The chosen value feeds both the date label and the
        // countdown, and both parse it as GMT.
        val rawDate =
            match.dateTimeGMT ?: match.date

        holder.matchDate.text =
            formatDate(rawDate)

        holder.matchType.text =
            match.matchType
                ?.trim()
                ?.uppercase(Locale.US)
                ?.takeIf {
                    it.isNotEmpty()
                }
                ?: "CRICKET"

        holder.matchCountdown.text =
            getCountdown(rawDate)

        // Sets this state, along with alpha and the click listener, on every bind because holders
        // are recycled. The listener captures this bind's match, so a tap reports the row
        // currently shown.
        holder.joinGameButton.isEnabled =
            true

        holder.joinGameButton.alpha =
            1f

        holder.joinGameButton.setOnClickListener {

            onJoinClick(match)
        }
    }

    override fun getItemCount(): Int {
        return matches.size
    }

    fun updateMatches(
        newMatches: List<CricketMatch>
    ) {

        // Replaces the list by reference and redraws all rows, since no per-item change is
        // computed.
        matches = newMatches

        notifyDataSetChanged()
    }

    private fun formatDate(
        dateTime: String?
    ): String {

        if (
            dateTime.isNullOrBlank()
        ) {
            return "Date unavailable"
        }

        // Tried in order. DateFormat.parse(String) may stop before the end of the text, so the
        // first pattern can already match input that carries milliseconds or a trailing Z. Later
        // patterns handle shorter input, such as a bare date.
        val patterns = listOf(

            "yyyy-MM-dd'T'HH:mm:ss",

            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",

            "yyyy-MM-dd'T'HH:mm:ss'Z'",

            "yyyy-MM-dd"
        )

        var parsedDate: Date? = null

        // Use the first pattern that parses the GMT timestamp
        for (pattern in patterns) {

            // A parse failure from one pattern is swallowed so the loop moves on to the next
            // pattern.
            try {

                val parser =
                    SimpleDateFormat(
                        pattern,
                        Locale.US
                    )

                parser.timeZone =
                    TimeZone.getTimeZone(
                        "GMT"
                    )

                parsedDate =
                    parser.parse(dateTime)

                if (parsedDate != null) {
                    break
                }

            } catch (_: Exception) {
            }
        }

        if (parsedDate == null) {
            return "Date unavailable"
        }

        return try {

            // Output uses the device's default time zone, so the same GMT value shows different
            // clock times on devices in different zones.
            val formatter =
                SimpleDateFormat(
                    "dd MMM yyyy • hh:mm a",
                    Locale.US
                )

            formatter.timeZone =
                TimeZone.getDefault()

            formatter.format(
                parsedDate
            )

        } catch (_: Exception) {

            "Date unavailable"
        }
    }

    private fun getCountdown(
        dateTime: String?
    ): String {

        if (
            dateTime.isNullOrBlank()
        ) {
            return "--d : --h : --m"
        }

        // Unlike formatDate, no date-only pattern is tried here, so a bare date shows the
        // placeholder countdown while the date label still renders it.
        val patterns = listOf(

            "yyyy-MM-dd'T'HH:mm:ss",

            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",

            "yyyy-MM-dd'T'HH:mm:ss'Z'")

        var parsedDate: Date? = null

        for (pattern in patterns) {

            try {

                val parser =
                    SimpleDateFormat(
                        pattern,
                        Locale.US
                    )

                parser.timeZone =
                    TimeZone.getTimeZone(
                        "GMT"
                    )

                parsedDate =
                    parser.parse(dateTime)

                if (parsedDate != null) {
                    break
                }

            } catch (_: Exception) {
            }
        }

        if (parsedDate == null) {
            return "--d : --h : --m"
        }

        val difference =
            parsedDate.time -
            System.currentTimeMillis()

        // Any start time at or before the current time shows STARTED rather than a negative
        // countdown.
        if (difference <= 0) {
            return "STARTED"
        }

        // Integer division truncates each unit. For example, 93,780,000 ms gives 93,780 s, which
        // is 1 day with 7,380 s left for 2 hours and 180 s for 3 minutes, formatted as "01d : 02h
        // : 03m".
        val totalSeconds =
            difference / 1000

        val days =
            totalSeconds / (
                60 * 60 * 24
            )

        val hours =
            (
                totalSeconds %
                (
                    60 * 60 * 24
                )
            ) / (
                60 * 60
            )

        val minutes =
            (
                totalSeconds %
                (
                    60 * 60
                )
            ) / 60

        // %02d pads to two digits but does not cap them, so a countdown beyond 99 days shows three
        // digits for days.
        return String.format(
            Locale.US,
            "%02dd : %02dh : %02dm",
            days,
            hours,
            minutes
        )
    }
}
