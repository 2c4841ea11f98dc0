package com.altatix.client.response

/** One referenced symbol: its index [id], its owner (class or file), where it sits and its label. */
data class ReferenceStep(
    val id: String,
    val owner: String,
    val file: String,
    val line: Int,
    val label: String,
)
