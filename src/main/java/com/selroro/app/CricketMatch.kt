/*
 * Holds one match record; every field is nullable with a null default, so partial records still
 * build and readers must supply their own fallbacks.
 */
package com.selroro.app

data class CricketMatch(
    val id: String? = null,
    val name: String? = null,
    val matchType: String? = null,
    val status: String? = null,
    val venue: String? = null,
    val series: String? = null,
    val date: String? = null,
    val dateTimeGMT: String? = null,
    val t1: String? = null,
    val t2: String? = null,
    val t1img: String? = null,
    val t2img: String? = null,
    val ms: String? = null,
    val teams: List<String>? = null,
    val teamInfo: List<TeamInfo>? = null,
    val score: Any? = null,
    val series_id: String? = null
)
