/*
 * Wraps a cricket API reply, with every field defaulting to null when absent.
 */
package com.selroro.app

data class CricketResponse(
    val apikey: String? = null,
    val data: List<CricketMatch>? = null,
    val status: String? = null
)
