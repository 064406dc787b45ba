/*
 * Holds a team's name, short name and img value, each optional and null by default.
 */
package com.selroro.app

data class TeamInfo(
    val name: String? = null,
    val shortname: String? = null,
    val img: String? = null
)
