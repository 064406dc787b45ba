/*
 * Loads joined slots from FirebaseSlotRepository in a coroutine, keeps them in mySlots and shows
 * them through MyMatchesAdapter, or an empty message when none came back. A tap on a slot opens
 * MyPredictionActivity with the slot's fields as intent extras. Loading runs from onViewCreated
 * and again on each resume; a failure shows a toast and leaves the list as it was.
 */
package com.selroro.app

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch

class MyMatchesFragment : Fragment() {

    private lateinit var repository: FirebaseSlotRepository
    private lateinit var recyclerView: RecyclerView
    private lateinit var tvEmpty: TextView

    /**
     * This is the same list object the adapter filters, so it is cleared and refilled in place
     * rather than replaced.
     */
    private val mySlots = mutableListOf<MySlotModel>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_my_matches, container, false)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        repository = FirebaseSlotRepository()

        recyclerView = view.findViewById(R.id.recyclerMyMatches)
        tvEmpty = view.findViewById(R.id.tvEmptyMyMatches)

        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.setHasFixedSize(true)

        loadMyMatches()
    }

    private fun loadMyMatches() {
        // The load runs in the fragment's lifecycleScope, so a pending load is cancelled when the
        // fragment is destroyed; mySlots is replaced only after the fetch returns.
        lifecycleScope.launch {
            try {
                val slots = repository.getMyJoinedSlots()

                mySlots.clear()
                mySlots.addAll(slots)

                updateUI()

            } catch (e: Exception) {
                e.printStackTrace()

                // requireContext throws when the fragment is detached, so the toast is skipped
                // then; the exception's message is shown when it has one.
                if (isAdded) {
                    Toast.makeText(
                        requireContext(),
                        e.message ?: "Unable to load My Matches",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    private fun updateUI() {
        // This checks every loaded slot, before the adapter's filter, so if every slot is
        // eliminated or has no alive predictions, an empty list is shown instead of the message.
        if (mySlots.isEmpty()) {
            recyclerView.visibility = View.GONE
            tvEmpty.visibility = View.VISIBLE
            tvEmpty.text = "You haven't joined any slot yet"
        } else {
            recyclerView.visibility = View.VISIBLE
            tvEmpty.visibility = View.GONE

            recyclerView.adapter = MyMatchesAdapter(mySlots) { slot ->
                openMyPrediction(slot)
            }
        }
    }

    private fun openMyPrediction(slot: MySlotModel) {
        // Leaves early when detached, since requireContext would throw.
        if (!isAdded) return

        val intent = Intent(
            requireContext(),
            MyPredictionActivity::class.java
        ).apply {
            putExtra("slotId", slot.slotId)
            putExtra("seriesId", slot.seriesId)
            putExtra("seriesName", slot.seriesName)
            putExtra("slotNumber", slot.slotNumber)
            // currentMatch goes out under both the currentMatch key and the matchNumber key.
            putExtra("currentMatch", slot.currentMatch)
            putExtra(
                "matchNumber",
                slot.currentMatch
            )
            putExtra("totalMatches", slot.totalMatches)
            putExtra(
                "alivePredictions",
                slot.alivePredictions
            )
            putExtra(
                "totalPredictions",
                slot.totalPredictions
            )
            putExtra("slotStatus", slot.status)
        }

        startActivity(intent)
    }

    override fun onResume() {
        super.onResume()
        // On first display onResume comes right after onViewCreated has already loaded, so the
        // slots are fetched twice; later resumes refresh the list.
        if (::recyclerView.isInitialized) {
            loadMyMatches()
        }
    }
}
