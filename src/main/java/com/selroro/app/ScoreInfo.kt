package com.selroro.app

// Score of one innings: runs (r), wickets (w) and overs (o)
data class ScoreInfo(
    val r: Int? = null,
    val w: Int? = null,
    val o: Double? = null,
    val inning: String? = null
)
