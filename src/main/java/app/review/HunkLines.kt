package app.review

/**
 * A hunk's lines as the test agent reads them: a header line, then each line numbered on its
 * side, `+ h12` added, `- b10` removed and `  h13` unchanged.
 */
object HunkLines {
    fun lines(index: Int, hunk: FileDiff.Hunk, baseLines: List<String>, headLines: List<String>): List<String> {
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
        val out = mutableListOf(
            "@@ hunk ${index + 1}: -${hunk.baseFrom},${hunk.baseLength} +${hunk.headFrom},${hunk.headLength} @@",
        )
        var i = 0
        var j = 0
        // Removed lines come before the added lines that replace them.
        while (i < base.size || j < head.size) {
            when {
                i < base.size && j < head.size && base[i] == head[j] -> {
                    out.add("  h${hunk.headFrom + j} ${head[j]}")
                    i++
                    j++
                }
                j == head.size || (i < base.size && common[i + 1][j] >= common[i][j + 1]) -> {
                    out.add("- b${hunk.baseFrom + i} ${base[i]}")
                    i++
                }
                else -> {
                    out.add("+ h${hunk.headFrom + j} ${head[j]}")
                    j++
                }
            }
        }
        return out
    }
}
