/*
 * Shows the predictions stored for one slot's current match, read once in onCreate through
 * FirebaseSlotRepository.getPredictions with the slotId and currentMatch extras. Each result is
 * reduced to PredictionData and sorted, then split by status into survivors (ALIVE, PENDING) and
 * evaluated ones (ELIMINATED, COMPLETED). Each group is drawn into its own container, one inflated
 * row per prediction. A prediction with any other status is in neither list, yet it still hides
 * the waiting message. A load failure shows the exception message as a toast.
 */
package com.selroro.app

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * Lists the predictions saved for a joined slot's current match: the surviving ones (ALIVE or
 * PENDING) and the judged ones (ELIMINATED or COMPLETED). Opened from My Matches with the slot's
 * extras.
 */
class MyPredictionActivity : AppCompatActivity() {

    /**
     * Holds only what a row displays; selectedTeam is non-null because a null team is mapped to an
     * empty string.
     */
    data class PredictionData(
        val predictionNumber: Int,
        val selectedTeam: String,
        val status: SlotPredictionStatus
    )

    private lateinit var tvSurvivingCount: TextView
    private lateinit var tvEliminatedTitle: TextView
    private lateinit var tvWaitingStatus: TextView
    private lateinit var predictionsContainer: LinearLayout
    private lateinit var eliminatedContainer: LinearLayout

    private val repository = FirebaseSlotRepository()

    /**
     * Missing extras leave "" and 0, which are passed to the repository as they stand.
     */
    private var slotId: String = ""
    private var currentMatch: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_prediction)

        slotId = intent.getStringExtra("slotId").orEmpty()
        currentMatch = intent.getIntExtra("currentMatch", 0)

        tvSurvivingCount = findViewById(R.id.tvSurvivingCount)
        tvEliminatedTitle = findViewById(R.id.tvEliminatedTitle)
        tvWaitingStatus = findViewById(R.id.tvWaitingStatus)
        predictionsContainer = findViewById(R.id.predictionsContainer)
        eliminatedContainer = findViewById(R.id.eliminatedContainer)

        findViewById<TextView>(R.id.tvSeriesName).text = intent.getStringExtra("seriesName").orEmpty()
        findViewById<TextView>(R.id.tvSlotNumber).text = "SLOT ${intent.getIntExtra("slotNumber", 0)}"
        findViewById<TextView>(R.id.tvCurrentMatch).text = "Match $currentMatch"
        findViewById<TextView>(R.id.tvBack).setOnClickListener { finish() }

        loadCurrentPredictions()
    }

    private fun loadCurrentPredictions() {
        lifecycleScope.launch {
            try {
                // The filters keep this order, but each show method sorts its own group again with
                // its own comparator.
                val predictions = repository.getPredictions(slotId, currentMatch)
                    .map { PredictionData(it.predictionNumber, it.selectedTeam.orEmpty(), it.status) }
                    .sortedWith(MyPredictionActivityLoadCurrentPredictionsComparator<PredictionData>())

                // The waiting message appears only when no prediction at all was returned.
                tvWaitingStatus.visibility = if (predictions.isEmpty()) View.VISIBLE else View.GONE

                showSurvivors(predictions.filter {
                    it.status == SlotPredictionStatus.ALIVE || it.status == SlotPredictionStatus.PENDING
                })
                showEvaluatedPredictions(predictions.filter {
                    it.status == SlotPredictionStatus.ELIMINATED || it.status == SlotPredictionStatus.COMPLETED
                })
            } catch (e: Exception) {
                Toast.makeText(
                    this@MyPredictionActivity,
                    e.message ?: "Unable to load predictions",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    private fun showSurvivors(survivors: List<PredictionData>) {
        // PENDING rows count here too, so 2 ALIVE and 1 PENDING show "3 ALIVE".
        tvSurvivingCount.text = "${survivors.size} ALIVE"
        // Clearing first means a repeated call replaces the rows instead of appending duplicates.
        predictionsContainer.removeAllViews()

        survivors.sortedWith(MyPredictionActivityShowSurvivorsComparator<PredictionData>())
            .forEach { addPredictionRow(predictionsContainer, it) }
    }

    private fun showEvaluatedPredictions(evaluated: List<PredictionData>) {
        // The title is hidden when the list is empty, but the container is still cleared.
        tvEliminatedTitle.visibility = if (evaluated.isEmpty()) View.GONE else View.VISIBLE
        eliminatedContainer.removeAllViews()

        evaluated.sortedWith(MyPredictionActivityShowEvaluatedPredictionsComparator<PredictionData>())
            .forEach { addPredictionRow(eliminatedContainer, it) }
    }

    private fun addPredictionRow(container: LinearLayout, prediction: PredictionData) {
        // Inflated without attaching, so the container's layout params apply; the row is added
        // explicitly at the end.
        val row = layoutInflater.inflate(R.layout.item_prediction_row, container, false)

        row.findViewById<TextView>(R.id.tvPredictionNumber).text = "P${prediction.predictionNumber}"
        // A null team became "" in loadCurrentPredictions and is shown here as "-".
        row.findViewById<TextView>(R.id.tvSelectedTeam).text = prediction.selectedTeam.ifBlank { "-" }
        row.findViewById<TextView>(R.id.tvPredictionStatus).text = prediction.status.name

        container.addView(row)
    }
}
