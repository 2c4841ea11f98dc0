package com.altatix.codereview.context

/** A symbol the change touches: its owner (class, or blank), its file and its code-index id. */
data class ChangedSymbol(
    val owner: String,
    val file: String,
    val indexId: String? = null,
)
