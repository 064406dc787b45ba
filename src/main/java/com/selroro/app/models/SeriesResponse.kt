/*
 * Series list plus metadata; error is Any?, so Gson keeps its raw JSON shape.
 */
package com.selroro.app.models

data class SeriesResponse(
    val data: List<SeriesModel>?,
    val meta: MetaModel?,
    val error: Any?
)
