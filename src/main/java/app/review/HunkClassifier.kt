package app.review

import com.altatix.impact.diff.SemanticKind

/** The impact engine's reading of one changed file: what kind of change a hunk, or the whole file, is. */
interface HunkClassifier {
    /** The lines on each side; a side the hunk lacks is null. */
    fun classify(oldStart: Int?, oldEnd: Int?, newStart: Int?, newEnd: Int?): Classification

    fun classifyFile(): Classification

    data class Classification(val kind: SemanticKind, val label: String)
}
