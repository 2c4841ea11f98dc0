package com.altatix.impact

/** A symbol a change reaches: how ([kind]) and why, where, and in how many hops. */
data class ReachedEntry(
    val id: String,
    val qualified: String,
    val kind: Kind,
    val why: String,
    val file: String,
    val line: Int,
    val hops: Int,
    val viaBoundary: Boolean,
) {
    /** How the symbol is reached; [id] is its name on the canvas. */
    data class Kind(val id: String)
}
