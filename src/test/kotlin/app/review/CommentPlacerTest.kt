/*
 * Checks that CommentPlacer.placeComments files each review comment under the number of the story
 * chapter whose symbol or file it falls in. Comments matching nothing go to elsewhere.
 */
package app.review

import com.altatix.client.response.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class CommentPlacerTest {
    /**
     * The id is file:line, and the side defaults to head.
     */
    private fun comment(file: String, line: Int, side: String = "head") =
        CanvasComment("$file:$line", "review", "", "", "nit", file, side, line)

    @Test
    fun `places each comment on the tightest symbol, else by file, else elsewhere`() {
        val stories = listOf(
            SneakStory(
                "a", "A",
                chapters = listOf(
                    SneakChapter(2, "wide", symbols = listOf(SneakSymbol("f.kt", head = SneakSpan(1, 50)))),
                    SneakChapter(
                        1, "narrow",
                        symbols = listOf(
                            SneakSymbol("f.kt", head = SneakSpan(10, 20)),
                            SneakSymbol("new.kt", baseFile = "old.kt", base = SneakSpan(5, 8), head = SneakSpan(100, 110)),
                        ),
                    ),
                ),
            ),
            SneakStory("b", "B", chapters = listOf(SneakChapter(3, "files", files = listOf(SneakFile("g.kt"))))),
        )
        val tight = comment("f.kt", 15)
        val wide = comment("f.kt", 30)
        // A base-side comment is matched against the symbol's baseFile and base span (old.kt,
        // 5..8), not its head file.
        val base = comment("old.kt", 6, side = "base")
        val byFile = comment("g.kt", 99)
        val nowhere = comment("z.kt", 1)

        val placed = CommentPlacer.placeComments(stories, listOf(tight, wide, base, byFile, nowhere))

        // byChange is keyed by the chapter's number, and each list keeps the input order.
        assertEquals(mapOf(1 to listOf(tight, base), 2 to listOf(wide), 3 to listOf(byFile)), placed.byChange)
        assertEquals(listOf(nowhere), placed.elsewhere)
    }
}
