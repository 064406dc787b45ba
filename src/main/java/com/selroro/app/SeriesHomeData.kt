/*
 * Bundles a series with its match counts, optional next match and a priority.
 */
package com.selroro.app

data class SeriesHomeData(
    val series: FirebaseSeries,
    val totalMatches: Int,
    val completedMatches: Int,
    val remainingMatches: Int,
    val nextMatch: FirebaseMatch?,
    val priority: Int
)
