/*
 * Assigns each review comment to a story chapter, or to an unplaced list when none fits.
 * placeComments flattens every story's chapters and sorts them by number. It then tries a symbol
 * match on the comment's line and falls back to a file-path match. Results are grouped by chapter
 * number into PlacedComments.
 */
package app.review

import com.altatix.bugreview.PlacedComments
import com.altatix.client.response.CanvasComment
import com.altatix.client.response.SneakChapter
import com.altatix.client.response.SneakStory
import com.altatix.client.response.SneakSymbol

object CommentPlacer {
    fun placeComments(stories: List<SneakStory>, comments: List<CanvasComment>): PlacedComments {
        // Sorting by number makes the file fallback's firstOrNull, and ties in minByOrNull, favour
        // the lowest-numbered chapter.
        val chapters = stories.flatMap { it.chapters }.sortedWith(ChapterNumberComparator())
        val placed = mutableMapOf<Int, MutableList<CanvasComment>>()
        val unplaced = mutableListOf<CanvasComment>()
        for (comment in comments) {
            val chapter = findChapterBySymbols(chapters, comment)
                ?: findChapterByFile(chapters, comment)
            if (chapter != null) {
                // Keys are chapter numbers, so chapters sharing a number across stories share one
                // list; within a list, comments keep their input order.
                placed.getOrPut(chapter.number) { mutableListOf() }.add(comment)
            } else {
                unplaced.add(comment)
            }
        }
        return PlacedComments(placed, unplaced)
    }

    // Picks the chapter whose symbol covers the comment's line with the tightest span.
    private fun findChapterBySymbols(chapters: List<SneakChapter>, comment: CanvasComment): SneakChapter? {
        return chapters
            .mapNotNull { chapter ->
                chapter.symbols.mapNotNull { distance(it, comment) }.minOrNull()?.let { chapter to it }
            }
            .minByOrNull { it.second }
            ?.first
    }

    private fun distance(symbol: SneakSymbol, comment: CanvasComment): Int? {
        // Base-side comments use the symbol's base range and baseFile, falling back to file when
        // baseFile is null; any other side uses head and file.
        val isBase = comment.side == "base"
        val symbolFile = if (isBase) symbol.baseFile ?: symbol.file else symbol.file
        // A symbol with no range on that side cannot hold the comment.
        val lines = (if (isBase) symbol.base else symbol.head) ?: return null
        if (symbolFile != comment.file || comment.line !in lines.start..lines.end) return null
        // The span is end minus start, so a one-line symbol scores 0 and wins.
        return lines.end - lines.start
    }

    private fun findChapterByFile(chapters: List<SneakChapter>, comment: CanvasComment): SneakChapter? {
        // Matches on path only: any file, test or symbol path on either side places the comment in
        // the first such chapter by number.
        return chapters.firstOrNull { chapter ->
            chapter.files.any { it.path == comment.file } ||
                chapter.tests.any { it.path == comment.file } ||
                chapter.symbols.any { it.file == comment.file || it.baseFile == comment.file }
        }
    }
}
