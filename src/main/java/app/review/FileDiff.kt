package app.review

import java.nio.file.Files
import java.nio.file.Path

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

    companion object {
        private val header = Regex("""^@@ -(\d+)(?:,(\d+))? \+(\d+)(?:,(\d+))? @@""")

        /**
         * The files changed between [base] and [head] in the git repository [folder], read from
         * `git diff` and `git show`; a [head] of WORKTREE is the files on disk.
         */
        fun read(folder: Path, base: String, head: String): List<FileDiff> {
            val worktree = head == "WORKTREE"
            val diff = git(folder, *listOfNotNull("diff", "--no-color", "--no-renames", base, head.takeUnless { worktree }).toTypedArray())
                ?: return emptyList()
            val files = mutableListOf<FileDiff>()
            var basePath: String? = null
            var headPath: String? = null
            var hunks = mutableListOf<Hunk>()
            fun close() {
                val path = headPath ?: basePath ?: return
                val baseLines = basePath?.let { git(folder, "show", "$base:$it") }?.lines().orEmpty()
                val headLines = headPath?.let {
                    if (worktree) Files.readAllLines(folder.resolve(it)) else git(folder, "show", "$head:$it")?.lines()
                }.orEmpty()
                files.add(FileDiff(path, hunks, baseLines, headLines))
            }
            for (line in diff.lines()) {
                when {
                    line.startsWith("diff --git ") -> {
                        close()
                        basePath = null
                        headPath = null
                        hunks = mutableListOf()
                    }
                    line.startsWith("--- ") -> basePath = line.removePrefix("--- ").takeUnless { it == "/dev/null" }?.removePrefix("a/")
                    line.startsWith("+++ ") -> headPath = line.removePrefix("+++ ").takeUnless { it == "/dev/null" }?.removePrefix("b/")
                    else -> header.find(line)?.destructured?.let { (b, bl, h, hl) ->
                        hunks.add(Hunk(b.toInt(), bl.ifEmpty { "1" }.toInt(), h.toInt(), hl.ifEmpty { "1" }.toInt()))
                    }
                }
            }
            close()
            return files
        }
    }
}
