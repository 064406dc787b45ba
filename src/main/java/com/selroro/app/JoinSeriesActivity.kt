/*
 * Shows a fixed list of entry fees for one series and opens SlotActivity with the chosen fee and
 * that series id. The series id comes in as an intent extra, and without it the screen closes at
 * once.
 */
package com.selroro.app

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class JoinSeriesActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView

    private var seriesId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_join_series)

        // A missing extra becomes an empty string, so the blank check below covers both a missing
        // id and an empty one.
        seriesId = intent.getStringExtra("seriesId") ?: ""

        if (seriesId.isBlank()) {
            Toast.makeText(this, "Series not found", Toast.LENGTH_SHORT).show()
            // The return is needed because finish() does not stop onCreate, and the list would
            // otherwise still be built for a missing series.
            finish()
            return
        }

        recyclerView = findViewById(R.id.recyclerEntryFees)

        recyclerView.layoutManager = LinearLayoutManager(this)

        val entryFees = listOf(
            EntryFeeModel(10),
            EntryFeeModel(50),
            EntryFeeModel(100),
            EntryFeeModel(500),
            EntryFeeModel(1000)
        )

        val adapter = EntryFeeAdapter(entryFees) { selectedFee ->

            val intent = Intent(
                this,
                SlotActivity::class.java
            )

            // Only the fee's number is passed, together with the series id that was already
            // checked above.
            intent.putExtra("entryFee", selectedFee.entryFee)
            intent.putExtra("seriesId", seriesId)

            startActivity(intent)
        }

        recyclerView.adapter = adapter

        // The back label only closes this screen and passes nothing back.
        findViewById<TextView>(R.id.tvBack).setOnClickListener {
            finish()
        }
    }
}
