package com.altatix.impact

import app.review.HunkClassifier

/**
 * The impact engine: what a range's changes reach, and how each changed file's hunks classify.
 * It is not part of this back end; where none is wired, impact is off.
 */
interface ImpactManager {
    /** The range's changed files, each with its hunk classifier. */
    suspend fun analyzeRange(from: String, to: String): RangeImpact

    /** What each group of changed spans reaches, by the group's key. */
    suspend fun analyzeChanges(from: String, to: String, changed: Map<String, List<ChangedSpan>>): Map<String, ChangeImpact>

    /** A changed symbol's lines on each side, or a whole file when no lines are given. */
    data class ChangedSpan(
        val file: String,
        val baseFile: String? = null,
        val baseStart: Int? = null,
        val baseEnd: Int? = null,
        val headStart: Int? = null,
        val headEnd: Int? = null,
    )

    interface RangeImpact {
        val fileDiffs: Map<String, HunkClassifier?>
    }

    interface ChangeImpact {
        fun allEntries(): List<ReachedEntry>
    }
}
