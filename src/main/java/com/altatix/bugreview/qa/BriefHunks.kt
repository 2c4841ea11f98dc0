package com.altatix.bugreview.qa

import app.review.FileDiff
import app.review.HunkLines
import app.review.RangeCodec

/**
 * Brief hunks: the diff hunks handed in a brief, fitted to a size budget.
 */
internal object BriefHunks {

    /** Hunk ids of all files, the files shown inline, and the files left out. */
    data class Selection(
        val ids: List<String>,
        val given: List<Given>,
        val leftOut: List<String>,
        val command: String,
    ) {
        /** The brief block: given hunks inline, the rest as commands to run. */
        fun text(): String = buildString {
            for (g in given) {
                appendLine("### ${g.path}")
                for ((id, lines) in g.hunks) {
                    appendLine("@@ $id @@")
                    for (line in lines) appendLine(line)
                }
            }
            if (leftOut.isNotEmpty()) {
                appendLine(
                    "Not shown here, to keep this brief readable (their hunks are " +
                        "still yours to plan for):",
                )
                for (path in leftOut) {
                    val ranges = ids.filter { RangeCodec.baseOf(it) == path }
                    appendLine(
                        "- $path, hunks ${ranges.joinToString(", ")}: " +
                            "`$command -- $path`",
                    )
                }
            }
        }
    }

    data class Given(val path: String, val hunks: List<Pair<String, List<String>>>)

    /** Keep whole files while they fit the budget; the rest must be fetched. */
    fun select(
        files: List<FileDiff>,
        budget: Int = 40_000,
        command: String = "git diff",
    ): Selection {
        var used = 0
        val given = mutableListOf<Given>()
        val leftOut = mutableListOf<String>()
        for (file in files) {
            val hunks = file.hunks.mapIndexed { i, hunk ->
                val id = RangeCodec.encode(file.path, hunk.baseFrom, hunk.headFrom)
                val lines = HunkLines
                    .lines(i, hunk, file.baseLines(), file.headLines())
                    .drop(1)
                id to lines
            }
            // Counts exactly the characters text() writes for this file: "### " plus a newline
            // adds 5, "@@ " and " @@" plus a newline add 7, and each line adds a newline. For
            // example, path "a.kt", one 10-character id and lines "x" and "yz" give 9 + 17 + 5 =
            // 31.
            val size = file.path.length + 5 + hunks.sumOf { (id, lines) ->
                id.length + 7 + lines.sumOf { it.length + 1 }
            }
            // A file that does not fit is skipped, but later smaller files can still be given. The
            // notice for left-out files is not counted against the budget.
            if (used + size <= budget) {
                given.add(Given(file.path, hunks))
                used += size
            } else {
                leftOut.add(file.path)
            }
        }
        /**
         * Holds the hunk ids of every file, given or not. text() filters them per path for the
         * left-out entries.
         */
        val ids = files.flatMap { f -> f.hunks.map { RangeCodec.encode(f.path, it.baseFrom, it.headFrom) } }
        return Selection(ids, given, leftOut, command)
    }
}
