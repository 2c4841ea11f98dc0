package app.review

/** One changed file of a range: its hunks and the file's lines on each side. */
data class FileDiff(
    val path: String,
    val hunks: List<Hunk>,
    val base: List<String> = emptyList(),
    val head: List<String> = emptyList(),
) {
    fun baseLines(): List<String> = base

    fun headLines(): List<String> = head

    /** A hunk: its first line and line count on each side, lines numbered from 1. */
    data class Hunk(
        val baseFrom: Int,
        val baseLength: Int,
        val headFrom: Int,
        val headLength: Int,
    )
}
