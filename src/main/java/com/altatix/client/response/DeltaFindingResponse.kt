package com.altatix.client.response

/** A head-side finding reduced to what a comparison of two runs uses. */
data class DeltaFindingResponse(
    val analyzer: String,
    val rule: String,
    val title: String,
    val file: String,
    val line: Int,
    val severity: String,
    val message: String,
)
