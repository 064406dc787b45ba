/*
 * Shows one slot's next-match screen, where the user builds a list of team picks and sends a
 * summary back to the calling screen. onCreate reads extras, binds views, fills the match header,
 * attaches a PredictionAdapter over the activity's predictions list, wires the buttons, seeds
 * three entries and then refreshes the counters. Every counter reads the adapter's itemCount, and
 * the adapter callbacks, the add buttons and the seeding all end in updatePredictionCounter. Done
 * returns RESULT_OK with the counts only when every entry has a team chosen.
 */
package com.selroro.app

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class NextMatchPredictionActivity : AppCompatActivity() {

    private lateinit var tvBack: TextView
    private lateinit var tvSlotTitle: TextView
    private lateinit var tvMatchDate: TextView
    private lateinit var tvPredictionCount: TextView
    private lateinit var tvPredictionsUsed: TextView
    private lateinit var tvCurrentMatchNumber: TextView
    private lateinit var tvTeamA: TextView
    private lateinit var tvTeamB: TextView
    private lateinit var tvAliveCount: TextView
    private lateinit var recyclerPredictions: RecyclerView
    private lateinit var cardAddPrediction: View
    private lateinit var btnAddPrediction: TextView
    private lateinit var btnBottomAddPrediction: Button
    private lateinit var btnDone: Button

    private lateinit var predictionAdapter: PredictionAdapter

    /**
     * The same list object is handed to the adapter, so loadInitialPredictions fills it in place
     * and must notify the adapter itself.
     */
    private val predictions = mutableListOf<PredictionItem>()

    /**
     * These defaults match the fallbacks in readIntentData, so a launch without extras shows slot
     * 4, match 4 of 10, AMERICA vs UAE.
     */
    private var slotNumber = 4
    private var matchNumber = 4
    private var totalMatches = 10
    private var teamAName = "AMERICA"
    private var teamBName = "UAE"
    /**
     * The cap is enforced in addNewPrediction and also decides whether the add card is shown in
     * updatePredictionCounter.
     */
    private val maxPredictions = 50

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_next_match_prediction)

        // Extras must be read before setupMatchUI and setupRecyclerView, which use the team names,
        // and the adapter must exist before loadInitialPredictions, or the lateinit access throws.
        readIntentData()
        initializeViews()
        setupMatchUI()
        setupRecyclerView()
        setupClickListeners()

        loadInitialPredictions()
        updatePredictionCounter()
    }

    private fun readIntentData() {
        slotNumber = intent.getIntExtra("slotNumber", 4)
        matchNumber = intent.getIntExtra("matchNumber", 4)
        totalMatches = intent.getIntExtra("totalMatches", 10)
        teamAName = intent.getStringExtra("teamA") ?: "AMERICA"
        teamBName = intent.getStringExtra("teamB") ?: "UAE"
    }

    private fun initializeViews() {
        tvBack = findViewById(R.id.tvBack)
        tvSlotTitle = findViewById(R.id.tvSlotTitle)
        tvMatchDate = findViewById(R.id.tvMatchDate)
        tvPredictionCount = findViewById(R.id.tvPredictionCount)
        tvPredictionsUsed = findViewById(R.id.tvPredictionsUsed)
        tvCurrentMatchNumber = findViewById(R.id.tvCurrentMatchNumber)
        tvTeamA = findViewById(R.id.tvTeamA)
        tvTeamB = findViewById(R.id.tvTeamB)
        tvAliveCount = findViewById(R.id.tvAliveCount)
        recyclerPredictions = findViewById(R.id.recyclerPredictions)
        cardAddPrediction = findViewById(R.id.cardAddPrediction)
        btnAddPrediction = findViewById(R.id.btnAddPrediction)
        btnBottomAddPrediction = findViewById(R.id.btnBottomAddPrediction)
        btnDone = findViewById(R.id.btnDone)
    }

    private fun setupMatchUI() {
        tvSlotTitle.text = "SLOT $slotNumber"
        // With slot 4 and 10 total matches this reads "Match 4 • Slot 4-10".
        tvMatchDate.text = "Match $matchNumber • Slot $slotNumber-$totalMatches"
        tvCurrentMatchNumber.text = matchNumber.toString()

        tvTeamA.text = teamAName
        tvTeamB.text = teamBName
    }

    private fun setupRecyclerView() {
        recyclerPredictions.layoutManager =
            LinearLayoutManager(this)

        // Both callbacks only refresh the counters, so any change the adapter reports through
        // either keeps the header in step.
        predictionAdapter = PredictionAdapter(
            predictions,
            teamAName,
            teamBName,
            {
                updatePredictionCounter()
            },
            {
                updatePredictionCounter()
            }
        )

        recyclerPredictions.adapter = predictionAdapter
    }

    private fun loadInitialPredictions() {
        predictions.clear()

        predictions.add(
            PredictionItem(
                predictionNumber = 1
            )
        )

        predictions.add(
            PredictionItem(
                predictionNumber = 2
            )
        )

        predictions.add(
            PredictionItem(
                predictionNumber = 3
            )
        )

        // The list was changed directly rather than through the adapter, so a full refresh is
        // needed to show the three entries.
        predictionAdapter.notifyDataSetChanged()
    }

    private fun setupClickListeners() {
        tvBack.setOnClickListener {
            finish()
        }

        btnAddPrediction.setOnClickListener {
            addNewPrediction()
        }

        btnBottomAddPrediction.setOnClickListener {
            addNewPrediction()
        }

        btnDone.setOnClickListener {
            confirmPredictions()
        }
    }

    private fun addNewPrediction() {
        // The check runs before adding, so the count can reach 50 but never pass it through either
        // add button.
        if (predictions.size >= maxPredictions) {
            Toast.makeText(
                this,
                "Maximum 50 predictions allowed",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        predictionAdapter.addPrediction()
        updatePredictionCounter()

        // Posting delays the scroll until the RecyclerView has handled the insert; with 4 items it
        // scrolls to position 3, the new last entry.
        recyclerPredictions.post {
            recyclerPredictions.smoothScrollToPosition(
                predictionAdapter.itemCount - 1
            )
        }
    }

    private fun updatePredictionCounter() {
        // The count comes from the adapter, not the predictions list; with 3 entries the texts
        // read "3 / 50", "3 / 50 used" and "3 Alive".
        val count = predictionAdapter.itemCount

        tvPredictionCount.text = "$count / $maxPredictions"
        tvPredictionsUsed.text = "$count / $maxPredictions used"
        tvAliveCount.text = "$count Alive"

        // The card hides once the cap is reached and shows again if the count drops back below it.
        if (count >= maxPredictions) {
            cardAddPrediction.visibility = View.GONE
        } else {
            cardAddPrediction.visibility = View.VISIBLE
        }
    }

    private fun confirmPredictions() {
        // The empty check comes first so the selection check below never runs on an empty list.
        if (predictionAdapter.itemCount == 0) {
            Toast.makeText(
                this,
                "No prediction available",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        if (!predictionAdapter.areAllPredictionsSelected()) {
            Toast.makeText(
                this,
                "Please select a team for every prediction",
                Toast.LENGTH_LONG
            ).show()
            return
        }

        // Counts are taken only after every entry is known to have a team.
        val teamACount = predictionAdapter.getTeamACount()
        val teamBCount = predictionAdapter.getTeamBCount()

        savePredictions(teamACount, teamBCount)
    }

    private fun savePredictions(
        teamACount: Int,
        teamBCount: Int
    ) {
        // Each pick is logged as "P<number> = <team>" before the result is built.
        val finalPredictions = predictionAdapter.getPredictions()

        for (prediction in finalPredictions) {
            Log.d(
                "NEXT_MATCH_PREDICTION",
                "P${prediction.predictionNumber} = ${prediction.selectedTeam}"
            )
        }

        Toast.makeText(
            this,
            "Predictions selected",
            Toast.LENGTH_SHORT
        ).show()

        val resultIntent = Intent().apply {
            putExtra("predictionCount", finalPredictions.size)
            putExtra("teamACount", teamACount)
            putExtra("teamBCount", teamBCount)
            putExtra("matchNumber", matchNumber)
            putExtra("slotNumber", slotNumber)
        }

        // Leaving through tvBack finishes without setResult, so the caller gets RESULT_CANCELED
        // rather than these extras.
        setResult(RESULT_OK, resultIntent)
        finish()
    }
}
