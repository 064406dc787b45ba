/*
 * Team record nested in each series; property names mirror JSON keys for Gson.
 */
package com.selroro.app.models

data class TeamModel(
    val id: String?,
    val name: String?,
    val short_name: String?,
    val logo_url: String?
)
