/*
 * Checks ReviewComments.combine, which merges static findings and draft comments into one list of
 * comments.
 */
package app.review

import com.altatix.client.response.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class ReviewCommentsTest {
    /**
     * Makes a lint finding; only the rule, file, line, severity and message vary.
     */
    private fun finding(rule: String, file: String, line: Int, severity: String, message: String = "") =
        StaticFindingResponse("lint", rule, file = file, line = line, severity = severity, message = message)

    /**
     * Makes a draft comment on a.kt, head side, so only the line, origin, severity and status
     * vary.
     */
    private fun drafted(id: String, line: Int, origin: String, severity: String = "nit", status: String = "") =
        DraftCommentResponse(id, "a.kt", line, side = "head", severity = severity, origin = origin, status = status)

    @Test
    fun `combines findings and draft comments without repeats, in file, line and severity order`() {
        val analysis = StaticAnalysisResponse(
            listOf(
                finding("r1", "a.kt", 5, "nit", "first"),
                finding("r1", "a.kt", 5, "nit", "again"),
                finding("r2", "a.kt", 5, "blocker"),
                finding("r3", "b.kt", 1, "concern"),
            ),
        )
        val draft = ReviewDraftResponse(
            comments = listOf(
                drafted("shown", 5, "analysis:lint"),
                drafted("kept", 6, "analysis:lint"),
                drafted("gone", 6, "persona", status = "dismissed"),
                drafted("mine", 5, "reviewer", severity = "blocker"),
            ),
        )

        val comments = ReviewComments.combine(analysis, draft)

        // Findings get ids of the form "analysis:tool/rule@file:side:line", and drafts get
        // "review:" and their id.
        assertEquals(
            listOf(
                "analysis:lint/r2@a.kt:head:5",
                "review:mine",
                "analysis:lint/r1@a.kt:head:5",
                "review:kept",
                "analysis:lint/r3@b.kt:head:1",
            ),
            comments.map { it.id },
        )
        // The merged r1 keeps the body of its first finding.
        assertEquals("first", comments[2].body)
    }
}
