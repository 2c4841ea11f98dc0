package com.altatix.bugreview.loop

/**
 * The range a review reads, and how it was chosen: "given" by the caller, "open" in Code Review,
 * or "suggested" from the folder.
 */
data class ReviewTarget(
    val base: String,
    val head: String,
    val source: String,
) {
    /** The range as the agent is told about it. */
    val said: String
        get() = when (source) {
            "open" -> "$base → $head (the range open in Code Review)"
            "suggested" -> "$base → $head (no range is open in Code Review; this one is suggested from the folder)"
            else -> "$base → $head"
        }
}
