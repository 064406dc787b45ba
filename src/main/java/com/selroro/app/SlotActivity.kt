/*
 * Shows the match slots for one series and lets the signed-in user join one. onCreate reads the
 * series id and entry fee from the launching intent, binds the views and calls loadSlots.
 * loadSlots checks the series through FirebaseSlotRepository, builds ten-match windows with
 * createSlots and removes the ones getUsedSlotNumbers reports. Tapping an OPEN slot runs joinSlot,
 * which registers the join and opens SlotPredictionActivity. The list's enabled flag is the only
 * state shared across taps, and it blocks a second join while one is running.
 */
package com.selroro.app

import android.os.Bundle
import android.util.Log
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import android.content.Intent
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class SlotActivity : AppCompatActivity() {

    private lateinit var tvSlotTitle: TextView
    private lateinit var tvEntryFeeHeader: TextView
    private lateinit var tvBack: TextView
    private lateinit var tvSlotStatus: TextView
    private lateinit var recyclerView: RecyclerView

    private val repository = FirebaseSlotRepository()
    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_slots)

        // When the extra is missing, the fee defaults to 100. It is only shown in the labels and
        // passed on to the join call and the next screen.
        val entryFee = intent.getIntExtra("entryFee", 100)
        val seriesId = intent.getStringExtra("seriesId")

        // finish() does not end onCreate, so the return is needed. Returning before the views are
        // bound also means the lateinit fields are never touched on this path.
        if (seriesId.isNullOrBlank()) {
            Toast.makeText(this, "Series not found", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        tvSlotTitle = findViewById(R.id.tvSlotTitle)
        tvEntryFeeHeader = findViewById(R.id.tvEntryFeeHeader)
        tvBack = findViewById(R.id.tvBack)
        tvSlotStatus = findViewById(R.id.tvSlotStatus)
        recyclerView = findViewById(R.id.recyclerSlots)

        tvSlotTitle.text = "₹$entryFee SLOTS"
        tvEntryFeeHeader.text = "₹$entryFee ENTRY"
        tvSlotStatus.text = "LOADING..."

        tvBack.setOnClickListener { finish() }

        recyclerView.layoutManager = LinearLayoutManager(this)

        loadSlots(seriesId, entryFee)
    }

    private fun loadSlots(seriesId: String, entryFee: Int) {
        // lifecycleScope runs on the main thread and is cancelled when the activity is destroyed,
        // so the view updates below need no thread switch.
        lifecycleScope.launch {
            try {
                val activeSeries = repository.getSeries(seriesId)

                // The three checks run in order: a missing series, then a hidden one, then one
                // whose status is not ACTIVE. Each sets its own status text and stops without
                // setting an adapter.
                if (activeSeries == null) {
                    tvSlotStatus.text = "SERIES NOT FOUND"
                    return@launch
                }

                if (!activeSeries.visible) {
                    tvSlotStatus.text = "UNAVAILABLE"
                    return@launch
                }

                if (!activeSeries.status.equals("ACTIVE", ignoreCase = true)) {
                    tvSlotStatus.text = "CLOSED"
                    return@launch
                }

                // A stored value of 0 or less is raised to 1, so slot numbering starts at match 1.
                val currentGlobalMatch =
                    activeSeries.currentGlobalMatch.coerceAtLeast(1)

                val slots = createSlots(currentGlobalMatch, activeSeries.totalMatches)

                if (slots.isEmpty()) {
                    tvSlotStatus.text = "NO SLOTS AVAILABLE"
                    return@launch
                }

                // This set holds only slots where predictions have been made. A slot the user
                // joined but has no predictions in stays listed.
                val usedSlotNumbers = getUsedSlotNumbers(seriesId)

                // createSlots sets slotNumber equal to startMatch, so the stored slotNumber is
                // compared against each window's start match.
                val visibleSlots = slots.filter { slot ->
                    slot.slotNumber !in usedSlotNumbers
                }

                Log.d("SLOT_DEBUG", "USED SLOT NUMBERS = $usedSlotNumbers")
                Log.d("SLOT_DEBUG", "ALL SLOTS = ${slots.size}")
                Log.d("SLOT_DEBUG", "VISIBLE SLOTS = ${visibleSlots.size}")

                if (visibleSlots.isEmpty()) {
                    tvSlotStatus.text = "NO NEW SLOTS AVAILABLE"
                    // An empty adapter clears any rows left from an earlier adapter.
                    recyclerView.adapter = SlotAdapter(
                        slots = emptyList(),
                        usedSlotNumbers = emptySet()
                    ) {}
                    return@launch
                }

                tvSlotStatus.text = "AVAILABLE"
                tvSlotStatus.setTextColor(
                    android.graphics.Color.parseColor("#27E879")
                )

                recyclerView.adapter = SlotAdapter(
                    slots = visibleSlots,
                    usedSlotNumbers = usedSlotNumbers
                ) { clickedSlot ->
                    when (clickedSlot.status) {
                        // currentMatch is the value already raised to at least 1, not the slot's
                        // start match.
                        SlotStatus.OPEN -> {
                            joinSlot(
                                seriesId = seriesId,
                                entryFee = entryFee,
                                slot = clickedSlot,
                                currentMatch = currentGlobalMatch
                            )
                        }

                        // createSlots itself only assigns OPEN or UPCOMING.
                        SlotStatus.CLOSED -> {
                            Toast.makeText(
                                this@SlotActivity,
                                "Slot ${clickedSlot.slotNumber} is closed",
                                Toast.LENGTH_SHORT
                            ).show()
                        }

                        SlotStatus.UPCOMING -> {
                            Toast.makeText(
                                this@SlotActivity,
                                "Opens at Match ${clickedSlot.startMatch}",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }

            } catch (e: Exception) {
                // Any failure from the repository or the Firestore read ends up here. The list
                // keeps whatever adapter it had before.
                Log.e("SLOT_DEBUG", "LOAD SLOTS ERROR", e)

                tvSlotStatus.text = "ERROR"
                tvSlotStatus.setTextColor(
                    android.graphics.Color.parseColor("#FF5252")
                )

                Toast.makeText(
                    this@SlotActivity,
                    e.message ?: "Unable to load slots",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Important:
     * - If user already joined a slot but predictions are still 0, the slot stays visible.
     * - If predictionCount/totalPredictions > 0, slot becomes USED and is hidden.
     */
    private suspend fun getUsedSlotNumbers(seriesId: String): Set<Int> {
        // A signed-out user gets an empty set, so no slot is hidden.
        val currentUser = auth.currentUser ?: return emptySet()

        // All of the user's joinedSlots documents are fetched, and the series filter is applied on
        // the client below.
        val joinedSlots = db.collection("users")
            .document(currentUser.uid)
            .collection("joinedSlots")
            .get()
            .await()

        val usedSlots = mutableSetOf<Int>()

        for (doc in joinedSlots.documents) {
            // Documents without a seriesId or slotNumber are skipped rather than failing the load.
            val joinedSeriesId = doc.getString("seriesId") ?: continue

            if (joinedSeriesId != seriesId) continue

            val slotNumber = doc.getLong("slotNumber")?.toInt() ?: continue

            // totalPredictions is used only when predictionCount is absent, not when it is zero.
            // For example, predictionCount 0 with totalPredictions 5 gives 0, so the slot is not
            // hidden.
            val predictionCount =
                doc.getLong("predictionCount")?.toInt()
                    ?: doc.getLong("totalPredictions")?.toInt()
                    ?: 0

            if (predictionCount > 0) {
                usedSlots.add(slotNumber)
                Log.d("SLOT_DEBUG", "HIDE USED SLOT = $slotNumber")
            }
        }

        return usedSlots
    }

    private fun joinSlot(
        seriesId: String,
        entryFee: Int,
        slot: SlotModel,
        currentMatch: Int
    ) {
        // The session is checked when the slot is tapped, so a sign-out after the list loaded is
        // caught here.
        val firebaseUser = FirebaseAuth.getInstance().currentUser

        Log.d("SLOT_DEBUG", "AUTH UID = ${firebaseUser?.uid}")
        Log.d("SLOT_DEBUG", "AUTH EMAIL = ${firebaseUser?.email}")

        if (firebaseUser == null) {
            Toast.makeText(
                this,
                "Login session expired. Please login again.",
                Toast.LENGTH_LONG
            ).show()
            return
        }

        // The list stays disabled while the join call runs, and a tap meanwhile is ignored. The
        // finally block re-enables it after both success and failure, including after the
        // prediction screen has been started.
        if (!recyclerView.isEnabled) return
        recyclerView.isEnabled = false

        lifecycleScope.launch {
            try {
                // The returned id is passed to the prediction screen as slotId. If the call
                // throws, no screen is opened.
                val savedSlotId = repository.joinSlot(
                    seriesId = seriesId,
                    slotNumber = slot.slotNumber,
                    entryFee = entryFee
                )

                val intent = Intent(
                    this@SlotActivity,
                    SlotPredictionActivity::class.java
                )

                intent.putExtra("userId", firebaseUser.uid)
                intent.putExtra("seriesId", seriesId)
                intent.putExtra("slotId", savedSlotId)
                intent.putExtra("entryFee", entryFee)
                intent.putExtra("slotNumber", slot.slotNumber)
                intent.putExtra("slotStartMatch", slot.startMatch)
                intent.putExtra("slotEndMatch", slot.endMatch)
                intent.putExtra("currentMatch", currentMatch)

                startActivity(intent)

            } catch (e: Exception) {
                Log.e("SLOT_DEBUG", "JOIN SLOT ERROR", e)

                Toast.makeText(
                    this@SlotActivity,
                    e.message ?: "Unable to join slot",
                    Toast.LENGTH_LONG
                ).show()

            } finally {
                recyclerView.isEnabled = true
            }
        }
    }

    /**
     * Builds ten-match windows that start at the current match, with at most six windows and the
     * last one ending no later than totalMatches. For example, totalMatches 50 and current 3 give
     * lastStart 41 and starts 3 to 8, that is 3–12 through 8–17. Starts 3, 4 and 5 are OPEN and 6,
     * 7 and 8 are UPCOMING. With current 45 the start is capped to 41, which gives a single OPEN
     * window 41–50.
     */
    private fun createSlots(
        currentGlobalMatch: Int,
        totalMatches: Int
    ): List<SlotModel> {
        val result = mutableListOf<SlotModel>()

        // With fewer than ten matches no full window fits, so the caller shows NO SLOTS AVAILABLE.
        if (totalMatches < 10) return result

        val safeCurrent = currentGlobalMatch.coerceAtLeast(1)
        val lastStart = (totalMatches - 9).coerceAtLeast(1)

        // Capping at lastStart keeps every window inside the series, so the last one ends exactly
        // at totalMatches.
        val firstVisibleStart = safeCurrent.coerceAtMost(lastStart)
        // The +5 limits the range to six consecutive starts.
        val lastVisibleStart = minOf(lastStart, firstVisibleStart + 5)

        for (start in firstVisibleStart..lastVisibleStart) {
            val end = start + 9

            val status = when {
                // Only the window starting at the current match and the next two are joinable now.
                start <= safeCurrent + 2 -> SlotStatus.OPEN
                else -> SlotStatus.UPCOMING
            }

            result.add(
                SlotModel(
                    slotNumber = start,
                    startMatch = start,
                    endMatch = end,
                    participants = "",
                    status = status
                )
            )
        }

        return result
    }
}
