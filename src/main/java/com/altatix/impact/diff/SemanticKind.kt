package com.altatix.impact.diff

/** What kind of change a hunk is, as the impact engine classifies it; [id] is its name on the canvas. */
enum class SemanticKind(val id: String) {
    /** A plain change, with nothing more to say of it. */
    CHANGE("change"),
}
