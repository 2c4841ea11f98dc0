package app.review

/**
 * A hunk's lines as the test agent reads them: a header line, then each line numbered on its
 * side, `+ h12` added, `- b10` removed and `  h13` unchanged.
 */
object HunkLines {
    fun lines(index: Int, hunk: FileDiff.Hunk, baseLines: List<String>, headLines: List<String>): List<String> =
        listOf("@@ hunk ${index + 1}: -${hunk.baseFrom},${hunk.baseLength} +${hunk.headFrom},${hunk.headLength} @@") +
            align(hunk, baseLines, headLines).map { (b, h) ->
                when {
                    b != null && h != null -> "  h$h ${headLines.getOrElse(h - 1) { "" }}"
                    b != null -> "- b$b ${baseLines.getOrElse(b - 1) { "" }}"
                    else -> "+ h$h ${headLines.getOrElse(h!! - 1) { "" }}"
                }
            }

    /**
     * The hunk's lines in order as (base line, head line) numbers: both for an unchanged line,
     * only the base one for a removed line and only the head one for an added line.
     */
    fun align(hunk: FileDiff.Hunk, baseLines: List<String>, headLines: List<String>): List<Pair<Int?, Int?>> {
        val base = List(hunk.baseLength) { baseLines.getOrElse(hunk.baseFrom - 1 + it) { "" } }
        val head = List(hunk.headLength) { headLines.getOrElse(hunk.headFrom - 1 + it) { "" } }
        // common[i][j] is the longest run of lines base[i..] and head[j..] share, in order; the
        // lines outside it are the removed and added ones.
        val common = Array(base.size + 1) { IntArray(head.size + 1) }
        for (i in base.indices.reversed()) {
            for (j in head.indices.reversed()) {
                common[i][j] =
                    if (base[i] == head[j]) common[i + 1][j + 1] + 1 else maxOf(common[i + 1][j], common[i][j + 1])
            }
        }
        val out = mutableListOf<Pair<Int?, Int?>>()
        var i = 0
        var j = 0
        // Removed lines come before the added lines that replace them.
        while (i < base.size || j < head.size) {
            when {
                i < base.size && j < head.size && base[i] == head[j] -> out.add(hunk.baseFrom + i++ to hunk.headFrom + j++)
                j == head.size || (i < base.size && common[i + 1][j] >= common[i][j + 1]) -> out.add(hunk.baseFrom + i++ to null)
                else -> out.add(null to hunk.headFrom + j++)
            }
        }
        return out
    }
}
