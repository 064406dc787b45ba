/*
 * Response metadata; all fields are nullable, so keys missing from the JSON stay null.
 */
package com.selroro.app.models

data class MetaModel(
    val confidence: Double?,
    val cached: Boolean?,
    val request_id: String?
)
