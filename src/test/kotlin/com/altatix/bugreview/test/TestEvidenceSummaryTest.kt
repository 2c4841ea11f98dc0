/*
 * Tests TestEvidenceSummary.summarize, which turns test commands in the log, QA case results and
 * requirement runs into markdown bullets of what was tested plus a list of what to verify, giving
 * null text when there is nothing.
 */
package com.altatix.bugreview.test

import com.altatix.client.response.*
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class TestEvidenceSummaryTest {
    private fun line(seq: Int, kind: String, text: String = "", tag: String? = null) = DraftLogLine(seq, kind, text, 1_000L + seq, tag)
    private fun case(id: String, result: String?, detail: String? = null) = QaCaseResponse(id, "ui", "$id\nt", result = result, detail = detail)

    @Test
    fun `commands, QA cases and requirement runs become what was tested and what to verify`() {
        // Exit codes come from the tags of the output lines after each test line; a command run
        // twice is shown once with its last exit (npm test ends with 2), backticks become single
        // quotes, and a test line with no output or a plain command line gives no bullet.
        val lines = listOf(
            line(1, "test", "npm test"), line(2, "output", tag = "1"), line(3, "output", tag = "0"),
            line(4, "test", "mvn `verify`"), line(5, "output", tag = "0"),
            line(6, "test", "npm test"), line(7, "output", tag = "2"),
            line(8, "test", "lost"), line(9, "command", "ls"), line(10, "output"),
        )
        // Q2's title and detail have line breaks folded into spaces and are trimmed, Q3 with no
        // result counts as not reached, and of four unexercised hunks three are listed, an empty
        // reason adding no parentheses, and the fourth is only counted.
        val plan = QaPlanResponse(
            cases = listOf(case("Q1", "passed"), case("Q2", "failed", " boom\nhere "), case("Q3", null)),
            notExercised = List(4) { UnexercisedHunkResponse("a.kt@$it-$it", if (it == 0) "no case" else "") },
        )
        // R0 at 5 is older than the first log line at 1_001 and appears in no count.
        val runs = listOf(
            RequirementRunResponse("R0", "failed", at = 5), RequirementRunResponse("R1", "passed", at = 1_001),
            RequirementRunResponse("R2", "failed", "x", 1_002),
        )
        assertEquals(
            TestEvidenceSummary.Result(
                """
                - `npm test` — failed (exit 2)
                - `mvn 'verify'` — passed
                - QA: 1 passed, 1 failed (`Q2`: Q2 t), 1 not reached
                - Requirements: 1 passed, 1 failed (`R2`)
                """.trimIndent(),
                listOf(
                    "Verify `Q2` (Q2 t) — failed during test run (boom here)",
                    "Verify `R2` — failed during test run (x)",
                    "Verify `a.kt@0-0` — not exercised (no case)",
                    "Verify `a.kt@1-1` — not exercised",
                    "Verify `a.kt@2-2` — not exercised",
                    "1 more unexercised hunk in the QA plan",
                ),
            ),
            TestEvidenceSummary.summarize(lines, plan, runs),
        )
    }

    @Test
    fun `all passing reads as counts, more than four passed commands are summed, and nothing gives no bullets`() {
        // Six commands whose output tag x is no number all count as passed; four are listed and
        // the other two summed.
        val lines = (1..6).flatMap { listOf(line(it * 2, "test", "t$it"), line(it * 2 + 1, "output", tag = "x")) }
        val plan = QaPlanResponse(listOf(case("Q1", "passed")))
        assertEquals(
            TestEvidenceSummary.Result(
                "- `t1` — passed\n- `t2` — passed\n- `t3` — passed\n- `t4` — passed\n- + 2 more test commands passed\n" +
                    "- QA: 1/1 case passed\n- Requirements: 1/1 verified",
                emptyList(),
            ),
            TestEvidenceSummary.summarize(lines, plan, listOf(RequirementRunResponse("R1", "passed", at = 1_002))),
        )
        assertEquals(TestEvidenceSummary.Result(null, emptyList()), TestEvidenceSummary.summarize(emptyList(), QaPlanResponse(), emptyList()))
    }
}
