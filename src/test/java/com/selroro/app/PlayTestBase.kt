/*
 * Base class for the play-flow tests. It fixes one now for the whole test, seeds visible active
 * series documents with fields the caller can override, lays out a RecyclerView at a fixed size to
 * read every row, and turns a suspend call's exception into its message.
 */
package com.selroro.app

import android.view.View
import android.view.View.MeasureSpec
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking

/** Shared setup for the play-flow tests (jobs 3–6). */
abstract class PlayTestBase : AppTest() {
    protected val now = System.currentTimeMillis()

    protected fun series(id: String, current: Long, total: Long, vararg f: Pair<String, Any?>) = put(
        "series/$id", "visible" to true, "name" to "Cup $id", "status" to "ACTIVE",
        "totalMatches" to total, "currentGlobalMatch" to current, *f
    )

    protected fun RecyclerView.rows(): List<View> {
        measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(30000, MeasureSpec.EXACTLY))
        layout(0, 0, 1000, 30000)
        // findViewHolderForAdapterPosition returns null for rows outside the laid-out area, so
        // every item must fit in the 30000 px height.
        return (0 until adapter!!.itemCount).map { findViewHolderForAdapterPosition(it)!!.itemView }
    }

    protected fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Returns null when the block completes, or the thrown exception's message, which may itself
     * be null.
     */
    protected fun fails(block: suspend () -> Unit): String? =
        runBlocking { try { block(); null } catch (e: Exception) { e.message } }
}
