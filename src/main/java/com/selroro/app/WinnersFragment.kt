/*
 * Switches the winners screen between an "all series" tab and a "my wins" tab. It does this by
 * recoloring the two tab labels and toggling which panels are visible. onViewCreated first looks
 * up the views, then attaches the tab click listeners, then shows the all-series tab as the
 * starting state.
 */
package com.selroro.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

class WinnersFragment : Fragment() {

    /**
     * These lateinit fields are only set in initViews. Reading any of them before onViewCreated
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var allSeriesTab: TextView
    private lateinit var myWinsTab: TextView
    private lateinit var winnersListContainer: LinearLayout
    private lateinit var currentSeriesHeader: LinearLayout
    private lateinit var myWinsView: LinearLayout

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_winners, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Order matters here: setupTabs and showAllSeries both read the fields that initViews
        // fills.
        initViews(view)
        setupTabs()
        showAllSeries()
    }

    private fun initViews(view: View) {
        allSeriesTab = view.findViewById(R.id.allSeriesTab)
        myWinsTab = view.findViewById(R.id.myWinsTab)

        winnersListContainer = view.findViewById(R.id.winnersListContainer)
        currentSeriesHeader = view.findViewById(R.id.currentSeriesHeader)
        myWinsView = view.findViewById(R.id.myWinsView)
    }

    private fun setupTabs() {

        allSeriesTab.setOnClickListener {
            showAllSeries()
        }

        myWinsTab.setOnClickListener {
            showMyWins()
        }
    }

    /**
     * Makes the selected tab white and the other gray, shows the header and list, and hides the
     * my-wins panel. Each show method sets all five views, so the result never depends on which
     * tab was shown before.
     */
    private fun showAllSeries() {

        allSeriesTab.setTextColor(
            ContextCompat.getColor(requireContext(), android.R.color.white)
        )

        myWinsTab.setTextColor(
            ContextCompat.getColor(requireContext(), android.R.color.darker_gray)
        )

        currentSeriesHeader.visibility = View.VISIBLE
        winnersListContainer.visibility = View.VISIBLE

        myWinsView.visibility = View.GONE
    }

    /**
     * This is the mirror of showAllSeries: it hides the series header and list and shows only the
     * my-wins panel.
     */
    private fun showMyWins() {

        allSeriesTab.setTextColor(
            ContextCompat.getColor(requireContext(), android.R.color.darker_gray)
        )

        myWinsTab.setTextColor(
            ContextCompat.getColor(requireContext(), android.R.color.white)
        )

        currentSeriesHeader.visibility = View.GONE
        winnersListContainer.visibility = View.GONE

        myWinsView.visibility = View.VISIBLE
    }
}
