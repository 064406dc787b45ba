/*
 * Lets a signed-in user build up to 50 team picks for one match in a slot, charges the entry fee
 * per pick from a Firestore wallet balance, and then saves the picks through
 * FirebaseSlotRepository. onCreate binds views and reads intent extras, then starts two live
 * listeners for the slot document and its participants, and finally runs loadFirebaseData. That
 * load settles the match number from the intent or the series, reads the team names from the
 * matches subcollection and fills the prediction list. The shared predictions list is handed to
 * every adapter built, and each add or delete rebuilds the adapter and recounts through updateUI.
 * Done runs validatePredictions, the confirm dialog, deductWalletAndSave and
 * savePredictionsAfterPayment in that order, and onDestroy removes both listeners.
 */
package com.selroro.app

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * All screen state lives in fields set from the launching intent and then from Firestore; onCreate
 * does not read savedInstanceState for them, so a recreated activity reloads from its intent
 * extras.
 */
class SlotPredictionActivity : AppCompatActivity() {

    private lateinit var recyclerPredictions: RecyclerView
    private lateinit var tvPredictionCount: TextView
    private lateinit var tvPredictionsUsed: TextView
    private lateinit var tvAliveCount: TextView
    private lateinit var tvTeamA: TextView
    private lateinit var tvTeamB: TextView

    private lateinit var tvTotalPredictions: TextView
    private lateinit var tvTotalPool: TextView
    private lateinit var tvJoinedUsers: TextView
    private lateinit var tvFirstPrize: TextView
    private lateinit var tvSecondPrize: TextView
    private lateinit var tvCurrentMatchNumber: TextView

    private lateinit var tvSlotTitle: TextView
    private lateinit var tvMatchDate: TextView
    private lateinit var tvBack: TextView

    private lateinit var btnAddPrediction: TextView
    private lateinit var btnBottomAddPrediction: Button
    private lateinit var btnDone: Button

    private val auth: FirebaseAuth by lazy {
        FirebaseAuth.getInstance()
    }

    private val db: FirebaseFirestore by lazy {
        FirebaseFirestore.getInstance()
    }

    private val repository: FirebaseSlotRepository by lazy {
        FirebaseSlotRepository()
    }
    /**
     * The only list edited on this screen, and every adapter receives this same instance; add and
     * delete keep each predictionNumber equal to its index plus one.
     */
    private val predictions = mutableListOf<SlotPredictionModel>()

    /**
     * A blank slotId skips the prize-pool listeners and blocks saving, and a blank seriesId stops
     * loadFirebaseData before any query.
     */
    private var slotId: String = ""
    private var seriesId: String = ""
    /**
     * Defaults apply when the extra is absent; an entryFee of 0 makes validatePredictions reject
     * the Done tap.
     */
    private var slotNumber: Int = 1
    private var entryFee: Int = 0
    /**
     * A value of 0 or less means the match is not known yet; it disables adding and saving and
     * switches the header to the loading text.
     */
    private var currentMatch: Int = 0

    /**
     * "TBA" works as the marker for names not loaded: addPrediction, updateUI and both validators
     * compare against this literal.
     */
    private var teamA = "TBA"
    private var teamB = "TBA"

    /**
     * Kept so listenPrizePool can remove an earlier slot registration and onDestroy can detach
     * both.
     */
    private var prizePoolListener: ListenerRegistration? = null
    private var joinedUsersListener: ListenerRegistration? = null
    /**
     * Blocks re-entry into deductWalletAndSave; it is set before the wallet read and reset to
     * false only when the balance is too low or an exception is caught.
     */
    var isPaymentProcessing = false



    companion object {
        private const val TAG = "SLOT_DEBUG"
        /**
         * Checked by addPrediction, updateUI and validatePredictions; the toast texts write the
         * same 50 by hand.
         */
        private const val MAX_PREDICTIONS = 50
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_slot_prediction)

        // Order matters: views must be bound before readIntent writes to them, and readIntent must
        // set slotId before listenPrizePool, which returns early on a blank slotId.
        initializeViews()
        readIntent()
        listenPrizePool()
        // The first adapter captures the team names taken from the intent, or "TBA" when none were
        // given.
        setupRecycler()
        setupButtons()

        // This first pass sees an empty list and usually unknown teams, so the add buttons start
        // disabled; the coroutine in loadFirebaseData later refills the list and calls updateUI
        // again.
        updateUI()
        loadFirebaseData()
    }

    private fun initializeViews() {
        recyclerPredictions = findViewById(R.id.recyclerPredictions)
        tvPredictionCount = findViewById(R.id.tvPredictionCount)
        tvPredictionsUsed = findViewById(R.id.tvPredictionsUsed)
        tvAliveCount = findViewById(R.id.tvAliveCount)
        tvTeamA = findViewById(R.id.tvTeamA)
        tvTeamB = findViewById(R.id.tvTeamB)

        tvTotalPredictions = findViewById(R.id.tvTotalPredictions)
        tvTotalPool = findViewById(R.id.tvTotalPool)
        tvJoinedUsers = findViewById(R.id.tvJoinedUsers)
        tvFirstPrize = findViewById(R.id.tvFirstPrize)
        tvSecondPrize = findViewById(R.id.tvSecondPrize)
        tvCurrentMatchNumber = findViewById(R.id.tvCurrentMatchNumber)

        tvSlotTitle = findViewById(R.id.tvSlotTitle)
        tvMatchDate = findViewById(R.id.tvMatchDate)
        tvBack = findViewById(R.id.tvBack)

        btnAddPrediction = findViewById(R.id.btnAddPrediction)
        btnBottomAddPrediction = findViewById(R.id.btnBottomAddPrediction)
        btnDone = findViewById(R.id.btnDone)
    }

    private fun readIntent() {
        slotId = intent.getStringExtra("slotId") ?: ""
        seriesId = intent.getStringExtra("seriesId") ?: ""
        slotNumber = intent.getIntExtra("slotNumber", 1)
        entryFee = intent.getIntExtra("entryFee", 0)
        Log.d(TAG, "ENTRY FEE | ₹$entryFee")

        // slotStartMatch wins, and matchNumber is read only when it is 0 or less; for example
        // slotStartMatch absent and matchNumber 12 gives 12, and both absent leave 0 for
        // loadFirebaseData to settle from the series.
        currentMatch = intent.getIntExtra("slotStartMatch", 0)

        if (currentMatch <= 0) {
            currentMatch = intent.getIntExtra("matchNumber", 0)
        }

        // Trimmed blank extras are ignored, so the "TBA" defaults stay in place.
        val intentTeamA = intent.getStringExtra("teamA")?.trim() ?: ""
        val intentTeamB = intent.getStringExtra("teamB")?.trim() ?: ""

        if (intentTeamA.isNotBlank()) teamA = intentTeamA
        if (intentTeamB.isNotBlank()) teamB = intentTeamB

        Log.d(
            TAG,
            "INTENT | slotId=$slotId | seriesId=$seriesId | slotNumber=$slotNumber | matchNumber=$currentMatch | intentTeamA=$intentTeamA | intentTeamB=$intentTeamB"
        )

        tvSlotTitle.text = "SLOT $slotNumber"

        if (currentMatch > 0) {
            tvCurrentMatchNumber.text = currentMatch.toString()
            tvMatchDate.text = "Match $currentMatch • Slot $slotNumber"
        } else {
            tvCurrentMatchNumber.text = "-"
            tvMatchDate.text = "Loading match • Slot $slotNumber"
        }

        tvTeamA.text = teamA
        tvTeamB.text = teamB
    }

    private fun setupRecycler() {
        recyclerPredictions.layoutManager = LinearLayoutManager(this)
        createAdapter()
    }

    /**
     * Each call builds a new adapter that captures the current teamA and teamB strings, so it must
     * run again after the names change, which is why the loaders and the add and delete paths call
     * it.
     */
    private fun createAdapter() {
        // Selecting a team changes the shared item in place, marks it ALIVE and redraws the whole
        // list. Delete ignores a position outside the list, removes the item, then replaces every
        // remaining item through copy so numbers run 1..n and ids follow; deleting number 2 of 1,
        // 2, 3 turns the old 3 into number 2 with an id ending in _2. The adapter is then rebuilt
        // rather than notified.
        recyclerPredictions.adapter = SlotPredictionAdapter(
            predictions,
            teamA,
            teamB,
            onTeamSelected = { prediction, selectedTeam ->
                Log.d(TAG, "TEAM SELECTED | prediction=${prediction.predictionNumber} | team=$selectedTeam")

                prediction.selectedTeam = selectedTeam
                prediction.status = SlotPredictionStatus.ALIVE

                recyclerPredictions.adapter?.notifyDataSetChanged()
                updateUI()
            },
            onDeletePrediction = { prediction, position ->
                Log.d(TAG, "DELETE | prediction=${prediction.predictionNumber} | position=$position")

                if (position !in predictions.indices) return@SlotPredictionAdapter

                predictions.removeAt(position)

                predictions.forEachIndexed { i, item ->
                    predictions[i] = item.copy(
                        predictionId = predictionId(item.userId, item.matchNumber, i + 1),
                        predictionNumber = i + 1
                    )
                }

                createAdapter()
                updateUI()
            }
        )
    }

    /**
     * Both add buttons share addPrediction, whose own checks repeat the rule updateUI uses to
     * enable them.
     */
    private fun setupButtons() {
        tvBack.setOnClickListener {
            finish()
        }

        btnAddPrediction.setOnClickListener {
            addPrediction()
        }

        btnBottomAddPrediction.setOnClickListener {
            addPrediction()
        }

        // Done only validates and opens the payment dialog.
        btnDone.setOnClickListener {
            confirmPredictionPayment()
        }
    }

    /**
     * Settles the match number, then the team names, then the saved predictions, and refreshes the
     * header at every exit so the intent values stay on screen when a step fails.
     */
    private fun loadFirebaseData() {
        Log.d(
            TAG,
            "LOAD START | seriesId=$seriesId | slotId=$slotId | slotNumber=$slotNumber | currentMatch=$currentMatch"
        )

        // Nothing can be queried without a series, so only the header is refreshed.
        if (seriesId.isBlank()) {
            Log.e(TAG, "LOAD FAILED | seriesId is blank")
            Toast.makeText(this, "Series information missing", Toast.LENGTH_LONG).show()
            updateHeader()
            return
        }

        // lifecycleScope runs on the main thread and is cancelled with the activity, so the views
        // can be touched directly inside.
        lifecycleScope.launch {
            try {
                val series = repository.getSeries(seriesId)

                Log.d(TAG, "SERIES RESULT | $series")

                // The series' currentGlobalMatch is used only when the intent gave no match; the
                // thrown exception is caught below and its message shown as a toast.
                if (currentMatch <= 0) {
                    if (series != null && series.currentGlobalMatch > 0) {
                        currentMatch = series.currentGlobalMatch
                        Log.d(TAG, "MATCH NUMBER FROM SERIES = $currentMatch")
                    } else {
                        throw Exception("Current match not found")
                    }
                }

                // A null result means no match document was found or both team names were blank.
                val matchTeams = loadMatchDirectly(seriesId, currentMatch)

                // Resetting both teams to "TBA" keeps adding and saving disabled; saved
                // predictions are not loaded on this path.
                if (matchTeams == null) {
                    Log.e(TAG, "MATCH NOT FOUND | seriesId=$seriesId | matchNumber=$currentMatch")

                    teamA = "TBA"
                    teamB = "TBA"
                    updateHeader()

                    Toast.makeText(
                        this@SlotPredictionActivity,
                        "Match $currentMatch not found ",
                        Toast.LENGTH_LONG
                    ).show()
                    return@launch
                }

                teamA = matchTeams.first.trim().ifBlank { "TBA" }
                teamB = matchTeams.second.trim().ifBlank { "TBA" }

                Log.d(TAG, "MATCH RESULT | matchNumber=$currentMatch | teamA=$teamA | teamB=$teamB")

                updateHeader()

                // The list is cleared before refilling so a repeated load does not duplicate
                // entries; with a blank slotId it keeps whatever it held.
                if (slotId.isNotBlank()) {
                    predictions.clear()
                    val oldPredictions = repository.getPredictions(slotId, currentMatch)
                    predictions.addAll(oldPredictions)
                    Log.d(TAG, "PREDICTIONS LOADED = ${predictions.size}")
                }

                // Rebuilt so the adapter captures the team names just loaded.
                createAdapter()
                updateUI()

                // Reminders for this match go off 30, 15 and 5 minutes before it starts.
                repository.getMatch(seriesId, currentMatch)?.let { match ->
                    MatchReminderScheduler.scheduleMatchReminders(this@SlotPredictionActivity, currentMatch, match.startTime)
                }

            } catch (e: Exception) {
                Log.e(TAG, "LOAD ERROR", e)
                Toast.makeText(
                    this@SlotPredictionActivity,
                    e.message ?: "Unable to load match",
                    Toast.LENGTH_LONG
                ).show()
                // Shows whatever is known so far, such as the match and teams from the intent.
                updateHeader()
            }
        }
    }

    /**
     * Runs up to three equality queries on matchNumber, stopping at the first one that returns a
     * document; the string form finds documents whose field is stored as text, which a numeric
     * filter does not match.
     */
    private suspend fun loadMatchDirectly(
        seriesId: String,
        matchNumber: Int
    ): Pair<String, String>? {

        Log.d(TAG, "FIREBASE MATCH QUERY | seriesId=$seriesId | matchNumber=$matchNumber")

        val matchesRef = db.collection("series")
            .document(seriesId)
            .collection("matches")

        var snapshot = matchesRef
            .whereEqualTo("matchNumber", matchNumber)
            .limit(1)
            .get()
            .await()

        if (snapshot.isEmpty) {
            snapshot = matchesRef
                .whereEqualTo("matchNumber", matchNumber.toLong())
                .limit(1)
                .get()
                .await()
        }

        if (snapshot.isEmpty) {
            snapshot = matchesRef
                .whereEqualTo("matchNumber", matchNumber.toString())
                .limit(1)
                .get()
                .await()
        }

        if (snapshot.isEmpty) {
            Log.e(TAG, "NO MATCH DOCUMENT FOUND")
            return null
        }

        // limit(1) keeps one document, so if several share the number, the one returned follows
        // Firestore's default ordering.
        val doc = snapshot.documents.first()

        Log.d(TAG, "MATCH DOCUMENT FOUND | documentId=${doc.id}")
        Log.d(TAG, "MATCH DOCUMENT DATA | ${doc.data}")

        // Each side takes the first non-blank trimmed value among teamA, homeName and homeTeam, or
        // "" when all are missing; for example teamA "  " and homeName "Lions" give "Lions".
        val teamA = doc.getString("teamA")
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: doc.getString("homeName")
                ?.trim()
                ?.takeIf { it.isNotBlank() }
            ?: doc.getString("homeTeam")
                ?.trim()
                ?.takeIf { it.isNotBlank() }
            ?: ""

        // Same fallback chain for the away side, using teamB, awayName and awayTeam.
        val teamB = doc.getString("teamB")
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: doc.getString("awayName")
                ?.trim()
                ?.takeIf { it.isNotBlank() }
            ?: doc.getString("awayTeam")
                ?.trim()
                ?.takeIf { it.isNotBlank() }
            ?: ""

        Log.d(TAG, "FIREBASE TEAMS | teamA=$teamA | teamB=$teamB")

        // Both names empty counts as not found; when only one is blank, that side becomes "TBA",
        // which still disables adding.
        if (teamA.isBlank() && teamB.isBlank()) {
            Log.e(TAG, "MATCH EXISTS BUT TEAM NAMES ARE EMPTY")
            return null
        }

        return Pair(
            teamA.ifBlank { "TBA" },
            teamB.ifBlank { "TBA" }
        )
    }

    /**
     * Reads fields only, so it is safe to call after any outcome of a load.
     */
    private fun updateHeader() {
        tvSlotTitle.text = "SLOT $slotNumber"
        tvCurrentMatchNumber.text = if (currentMatch > 0) {
            currentMatch.toString()
        } else {
            "-"
        }
        tvMatchDate.text = if (currentMatch > 0) {
            "Match $currentMatch • Slot $slotNumber"
        } else {
            "Loading match • Slot $slotNumber"
        }

        // Blank names are shown as "TBA" even when the field holds an empty string.
        tvTeamA.text = teamA.trim().ifBlank { "TBA" }
        tvTeamB.text = teamB.trim().ifBlank { "TBA" }

        Log.d(
            TAG,
            "HEADER UPDATED | teamA=${tvTeamA.text} | teamB=${tvTeamB.text} | match=$currentMatch"
        )
    }

    /** A prediction's id carries its number, so renumbering after a delete renames it too. */
    private fun predictionId(userId: String, matchNumber: Int, number: Int) =
        "${userId}_${slotId}_${matchNumber}_$number"

    /**
     * Checks run in order: the cap, sign-in, a known match, then loaded teams, and the first
     * failure shows its toast and returns.
     */
    private fun addPrediction() {
        if (predictions.size >= MAX_PREDICTIONS) {
            Toast.makeText(this, "Maximum 50 predictions allowed", Toast.LENGTH_SHORT).show()
            return
        }

        val currentUser = auth.currentUser
        if (currentUser == null) {
            Toast.makeText(this, "Please login first", Toast.LENGTH_SHORT).show()
            return
        }

        if (currentMatch <= 0) {
            Toast.makeText(this, "Match is still loading", Toast.LENGTH_SHORT).show()
            return
        }

        if (teamA == "TBA" || teamB == "TBA") {
            Toast.makeText(this, "Match teams are not available yet", Toast.LENGTH_SHORT).show()
            return
        }

        // The number is the current size plus one, so with 3 entries the new one is number 4 and
        // its id ends in _4.
        val nextNumber = predictions.size + 1

        // A new pick has no team and is PENDING; it becomes ALIVE only when a team is selected in
        // the adapter.
        val prediction = SlotPredictionModel(
            predictionId = predictionId(currentUser.uid, currentMatch, nextNumber),
            predictionNumber = nextNumber,
            slotNumber = slotNumber,
            userId = currentUser.uid,
            seriesId = seriesId,
            matchNumber = currentMatch,
            selectedTeam = null,
            status = SlotPredictionStatus.PENDING
        )

        predictions.add(prediction)

        Log.d(TAG, "PREDICTION ADDED | number=${prediction.predictionNumber}")

        // The adapter is rebuilt instead of notified, and the scroll is posted so it runs after
        // the new adapter lays out.
        createAdapter()
        updateUI()

        recyclerPredictions.post {
            recyclerPredictions.smoothScrollToPosition(predictions.lastIndex)
        }
    }
    /**
     * Runs after the wallet update. Its checks are close to validatePredictions, but it has no
     * entry-fee or size check and compares selectedTeam untrimmed with teamA and teamB.
     */
    fun savePredictionsAfterPayment() {
        val currentUser = auth.currentUser
        if (currentUser == null) {
            Toast.makeText(this, "Please login first", Toast.LENGTH_SHORT).show()
            return
        }

        if (predictions.isEmpty()) {
            Toast.makeText(this, "Add at least 1 prediction", Toast.LENGTH_SHORT).show()
            return
        }

        if (currentMatch <= 0) {
            Toast.makeText(this, "Current match is missing", Toast.LENGTH_LONG).show()
            return
        }

        if (teamA == "TBA" || teamB == "TBA") {
            Toast.makeText(this, "Match teams are not loaded", Toast.LENGTH_LONG).show()
            return
        }

        // The first pick with no team, or only whitespace, is named in the toast.
        val incomplete = predictions.firstOrNull { it.selectedTeam.isNullOrBlank() }
        if (incomplete != null) {
            Toast.makeText(
                this,
                "Select a team for Prediction ${incomplete.predictionNumber}",
                Toast.LENGTH_LONG
            ).show()
            return
        }

        // Every pick must equal one of the two current team names exactly.
        val invalidTeam = predictions.firstOrNull {
            it.selectedTeam != teamA && it.selectedTeam != teamB
        }

        if (invalidTeam != null) {
            Toast.makeText(this, "Invalid team selected", Toast.LENGTH_LONG).show()
            return
        }

        if (seriesId.isBlank()) {
            Toast.makeText(this, "Series information missing", Toast.LENGTH_LONG).show()
            return
        }

        if (slotId.isBlank()) {
            Toast.makeText(this, "Slot information missing", Toast.LENGTH_LONG).show()
            return
        }

        Log.d(
            TAG,
            "SAVE START | uid=${currentUser.uid} | seriesId=$seriesId | slotId=$slotId | slotNumber=$slotNumber | matchNumber=$currentMatch | teamA=$teamA | teamB=$teamB | predictions=${predictions.size}"
        )

        // Prevent double tap / multiple Firebase saves
        btnDone.isEnabled = false
        btnBottomAddPrediction.isEnabled = false
        btnAddPrediction.isEnabled = false

        // toList hands the repository a snapshot, so later edits to predictions do not change what
        // is being saved.
        lifecycleScope.launch {
            try {
                repository.savePredictions(
                    seriesId = seriesId,
                    slotId = slotId,
                    slotNumber = slotNumber,
                    matchNumber = currentMatch,
                    predictions = predictions.toList()
                )

                Log.d(TAG, "SAVE SUCCESS")

                // The match's predictions are in, so its reminders are no longer needed.
                MatchReminderScheduler.cancelMatchReminders(this@SlotPredictionActivity, currentMatch)

                Toast.makeText(
                    this@SlotPredictionActivity,
                    "Predictions saved",
                    Toast.LENGTH_SHORT
                ).show()

                // CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity in the back stack,
                // closing the activities above it, and reuses that instance instead of creating a
                // new one.
                val intent = Intent(this@SlotPredictionActivity, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                }

                startActivity(intent)
                finish()

            } catch (e: Exception) {
                // The buttons come back on so the user can retry, and the list is left unchanged.
                Log.e(TAG, "SAVE ERROR", e)

                btnDone.isEnabled = true
                btnBottomAddPrediction.isEnabled = true
                btnAddPrediction.isEnabled = true

                Toast.makeText(
                    this@SlotPredictionActivity,
                    e.message ?: "Unable to save predictions",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Returns false at the first failing check with its toast, so the order decides which message
     * the user sees; team names are compared after trimming.
     */
    private fun validatePredictions(): Boolean {
        if (auth.currentUser == null) {
            Toast.makeText(this, "Please login first", Toast.LENGTH_SHORT).show()
            return false
        }

        if (predictions.isEmpty()) {
            Toast.makeText(this, "Add at least 1 prediction", Toast.LENGTH_SHORT).show()
            return false
        }

        // addPrediction cannot pass the cap, but loadFirebaseData fills the list from the
        // repository without capping it.
        if (predictions.size > MAX_PREDICTIONS) {
            Toast.makeText(this, "Maximum 50 predictions allowed", Toast.LENGTH_LONG).show()
            return false
        }

        if (entryFee <= 0) {
            Toast.makeText(this, "Entry fee information missing", Toast.LENGTH_LONG).show()
            return false
        }

        if (currentMatch <= 0) {
            Toast.makeText(this, "Current match is missing", Toast.LENGTH_LONG).show()
            return false
        }

        if (teamA.isBlank() || teamB.isBlank() || teamA == "TBA" || teamB == "TBA") {
            Toast.makeText(this, "Match teams are not loaded", Toast.LENGTH_LONG).show()
            return false
        }

        if (seriesId.isBlank()) {
            Toast.makeText(this, "Series information missing", Toast.LENGTH_LONG).show()
            return false
        }

        if (slotId.isBlank()) {
            Toast.makeText(this, "Slot information missing", Toast.LENGTH_LONG).show()
            return false
        }

        val incomplete = predictions.firstOrNull { it.selectedTeam?.trim().isNullOrBlank() }
        if (incomplete != null) {
            Toast.makeText(
                this,
                "Select a team for Prediction ${incomplete.predictionNumber}",
                Toast.LENGTH_LONG
            ).show()
            return false
        }

        // Trimming both sides lets a pick of " Lions" match teamA "Lions".
        val invalidTeam = predictions.firstOrNull {
            val team = it.selectedTeam?.trim()
            team != teamA.trim() && team != teamB.trim()
        }

        if (invalidTeam != null) {
            Toast.makeText(
                this,
                "Invalid team selected in Prediction ${invalidTeam.predictionNumber}",
                Toast.LENGTH_LONG
            ).show()
            return false
        }

        return true
    }

    /**
     * The total is the fee times the pick count, for example 50 × 4 = 200, and it is charged only
     * on CONFIRM; the null CANCEL listener just closes the dialog.
     */
    private fun confirmPredictionPayment() {
        if (!validatePredictions()) return

        val totalAmount = entryFee * predictions.size

        AlertDialog.Builder(this)
            .setTitle("Confirm Entry")
            .setMessage(
                "Entry Fee: ₹$entryFee\n" +
                        "Predictions: ${predictions.size}\n\n" +
                        "Total Amount: ₹$totalAmount\n\n" +
                        "This amount will be deducted from your wallet."
            )
            .setNegativeButton("CANCEL", null)
            .setPositiveButton("CONFIRM") { _, _ ->
                deductWalletAndSave(totalAmount)
            }
            .show()
    }


    /**
     * Reads the balance, checks it against the total, writes the reduced balance, and then hands
     * over to savePredictionsAfterPayment, all in one coroutine.
     */
    private fun deductWalletAndSave(totalAmount: Int) {
        if (isPaymentProcessing) return

        val uid = auth.currentUser?.uid

        if (uid == null) {
            Toast.makeText(this, "Please login first", Toast.LENGTH_SHORT).show()
            return
        }

        if (totalAmount <= 0) {
            Toast.makeText(this, "Invalid amount", Toast.LENGTH_SHORT).show()
            return
        }

        // Start lock
        isPaymentProcessing = true

        // Disable buttons
        btnDone.isEnabled = false
        btnBottomAddPrediction.isEnabled = false
        btnAddPrediction.isEnabled = false

        val userRef = db.collection("users").document(uid)

        lifecycleScope.launch {
            try {
                val snapshot = userRef.get().await()

                // The balance may be stored as a number or as numeric text; "250" gives 250.0,
                // while a missing or unreadable field gives 0.0, so any positive total then counts
                // as insufficient.
                val currentBalance = snapshot.get("balance").let { raw ->
                    when (raw) {
                        is Number -> raw.toDouble()
                        is String -> raw.toDoubleOrNull() ?: 0.0
                        else -> 0.0
                    }
                }

                Log.d(
                    TAG,
                    "WALLET | Current = ₹$currentBalance | Required = ₹$totalAmount"
                )

                // The lock and the buttons are released so the user can remove picks and try
                // again.
                if (currentBalance < totalAmount) {
                    isPaymentProcessing = false

                    btnDone.isEnabled = true
                    btnBottomAddPrediction.isEnabled = true
                    btnAddPrediction.isEnabled = true

                    Toast.makeText(
                        this@SlotPredictionActivity,
                        "Insufficient wallet balance. Required ₹$totalAmount",
                        Toast.LENGTH_LONG
                    ).show()

                    return@launch
                }

                // For example 300.0 − 200 = 100.0; the value written back is a Double even if the
                // field held an integer or text.
                val newBalance = currentBalance - totalAmount

                // Deduct wallet
                userRef.update("balance", newBalance).await()

                Log.d(
                    TAG,
                    "WALLET DEDUCTED | Old=₹$currentBalance | Deducted=₹$totalAmount | New=₹$newBalance"
                )

                // Save predictions
                savePredictionsAfterPayment()

            } catch (e: Exception) {
                // The exception can come from the read or from the update; either way the lock and
                // the buttons are released.
                Log.e(TAG, "WALLET PAYMENT ERROR", e)

                isPaymentProcessing = false

                btnDone.isEnabled = true
                btnBottomAddPrediction.isEnabled = true
                btnAddPrediction.isEnabled = true

                Toast.makeText(
                    this@SlotPredictionActivity,
                    e.message ?: "Unable to deduct wallet balance",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Recomputes every counter from the list on each call; only ALIVE items count as alive, so
     * PENDING picks with no team do not.
     */
    private fun updateUI() {
        val total = predictions.size

        tvPredictionCount.text = "$total / $MAX_PREDICTIONS"
        tvPredictionsUsed.text = "$total / $MAX_PREDICTIONS used"

        var alive = 0

        for (item in predictions) {
            if (item.status == SlotPredictionStatus.ALIVE) {
                alive++
            }
        }

        tvAliveCount.text = "$alive Alive"

        // With 50 picks, no match, or a "TBA" side, both add buttons are disabled and dimmed to
        // 0.45 alpha.
        val canAdd =
            total < MAX_PREDICTIONS &&
                    currentMatch > 0 &&
                    teamA != "TBA" &&
                    teamB != "TBA"

        btnAddPrediction.isEnabled = canAdd
        btnBottomAddPrediction.isEnabled = canAdd

        btnAddPrediction.alpha = if (canAdd) 1f else 0.45f
        btnBottomAddPrediction.alpha = if (canAdd) 1f else 0.45f

        // Done only needs a non-empty list here, and the full checks run when it is tapped.
        btnDone.isEnabled = predictions.isNotEmpty()
    }

    /**
     * Two real-time listeners, whose callbacks Firestore delivers on the main thread by default,
     * so they write to the views directly.
     */
    private fun listenPrizePool() {
        if (slotId.isBlank()) {
            Log.e(TAG, "PRIZE POOL | slotId is blank")
            return
        }

        // Removes an earlier slot registration so a repeated call does not stack callbacks.
        prizePoolListener?.remove()

        val slotRef = db.collection("slots").document(slotId)
        val participantsRef = slotRef.collection("participants")

        prizePoolListener = slotRef.addSnapshotListener { snapshot, error ->
            if (error != null) {
                Log.e(TAG, "PRIZE POOL SLOT LISTENER ERROR", error)
                return@addSnapshotListener
            }

            if (snapshot == null || !snapshot.exists()) {
                Log.e(TAG, "PRIZE POOL | SLOT NOT FOUND")
                return@addSnapshotListener
            }

            // A missing totalPredictions counts as 0. The slot document's entryFee replaces the
            // intent fee for these figures only, while the confirm dialog charges the intent fee.
            val total = snapshot.getLong("totalPredictions")?.toInt() ?: 0
            tvTotalPredictions.text = total.toString()
            val slotEntryFee = snapshot.getLong("entryFee")?.toInt() ?: entryFee

            // For example 20 picks at 50 give a pool of ₹1000.00, a first prize of ₹500.00 and a
            // second prize of ₹100.00.
            val totalPool: Int = total * slotEntryFee
            val firstPrize: Double = totalPool * 0.5
            val secondPrize: Double = totalPool * 0.1

            // String.format uses the default locale, so some devices show a comma as the decimal
            // separator.
            tvTotalPool.text = "₹" + String.format("%.2f", totalPool.toDouble())
            tvFirstPrize.text = "₹" + String.format("%.2f", firstPrize)
            tvSecondPrize.text = "₹" + String.format("%.2f", secondPrize)


            Log.d(
                TAG,
                "PRIZE POOL | predictions=$total | entryFee=$slotEntryFee | pool=₹$totalPool | first=₹$firstPrize | second=₹$secondPrize"
            )
        }

        joinedUsersListener = participantsRef.addSnapshotListener { snapshot, error ->
            if (error != null) {
                Log.e(TAG, "JOINED USERS LISTENER ERROR", error)
                return@addSnapshotListener
            }

            // Counts the documents in participants, and a null snapshot shows 0.
            val joinedUsers = snapshot?.size() ?: 0
            tvJoinedUsers.text = "$joinedUsers USERS JOINED"

            Log.d(TAG, "PRIZE POOL | JOINED USERS = $joinedUsers")
        }
    }

    /**
     * Reloads only the team names for a known match and rebuilds the adapter with them, leaving
     * the prediction list as it is.
     */
    private fun loadCurrentMatch() {
        if (seriesId.isBlank() || currentMatch <= 0) return

        lifecycleScope.launch {
            try {
                val matchTeams = loadMatchDirectly(seriesId, currentMatch)

                if (matchTeams == null) {
                    teamA = "TBA"
                    teamB = "TBA"
                } else {
                    teamA = matchTeams.first.trim().ifBlank { "TBA" }
                    teamB = matchTeams.second.trim().ifBlank { "TBA" }
                }

                updateHeader()
                createAdapter()
                updateUI()

            } catch (e: Exception) {
                Log.e(TAG, "RELOAD ERROR", e)
                Toast.makeText(
                    this@SlotPredictionActivity,
                    e.message ?: "Unable to load current match",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Detaches both listeners so their callbacks stop writing to a destroyed activity's views; the
     * lifecycleScope coroutines are cancelled by the framework on their own.
     */
    override fun onDestroy() {
        prizePoolListener?.remove()
        joinedUsersListener?.remove()

        prizePoolListener = null
        joinedUsersListener = null

        super.onDestroy()
    }
}
