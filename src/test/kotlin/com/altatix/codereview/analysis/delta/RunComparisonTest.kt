/*
 * Tests RunComparison.compare, which marks each current finding, QA case and requirement as new,
 * same or changed against a kept RunSnapshot, and each kept item missing now as gone. Kept finding
 * lines are carried through the file's diff hunks before matching, so lines shifted by edits still
 * match.
 */
package com.altatix.codereview.analysis.delta

import app.review.FileDiff
import com.altatix.client.response.DeltaFindingResponse
import com.altatix.client.response.QaCaseResponse
import com.altatix.client.response.RequirementRunResponse
import com.altatix.codereview.store.RunSnapshot
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals

class RunComparisonTest {
    private fun finding(rule: String, line: Int, file: String = "a.kt", severity: String = "nit") =
        DeltaFindingResponse("lint", rule, "", file, line, severity, "")

    /**
     * A finding's key holds its rule, file and line, so a finding moved to another line only
     * matches once its kept line is mapped.
     */
    private fun key(rule: String, line: Int, file: String = "a.kt") = "analysis:lint/$rule@$file:head:$line"

    @Test
    fun `kept lines move through the hunks and items are marked new, same, changed or gone`() {
        // Kept a.kt: k1..k9. Now: two lines added on top, k4 rewritten, k7 removed.
        val base = (1..9).map { "k$it" }
        val head = listOf("n1", "n2", "k1", "k2", "k3", "K4!", "k5", "k6", "k8", "k9")
        val diff = FileDiff(
            "a.kt",
            listOf(FileDiff.Hunk(0, 0, 1, 2), FileDiff.Hunk(3, 3, 5, 3), FileDiff.Hunk(7, 1, 8, 0)),
            base,
            head,
        )
        val kept = RunSnapshot(
            "k", "w", "a..b", "old", 0,
            findings = listOf(
                finding("before", 1), finding("context", 3), finding("rewritten", 4),
                finding("after", 8), finding("severity", 9), finding("untouched", 2, "b.kt"),
            ),
            cases = listOf(QaCaseResponse("Q1", "flow", "", result = "passed"), QaCaseResponse("Q2", "flow", "", result = "passed")),
            requirements = listOf(RequirementRunResponse("R1", "failed"), RequirementRunResponse("R9", "passed")),
        )
        val current = RunComparison.Current(
            listOf(
                finding("before", 3), finding("context", 5), finding("rewritten", 6),
                finding("after", 9), finding("severity", 10, severity = "blocker"), finding("untouched", 2, "b.kt"),
            ),
            listOf(QaCaseResponse("Q1", "flow", "", result = "failed"), QaCaseResponse("Q3", "flow", "")),
            listOf(RequirementRunResponse("R1", "failed")),
        )
        val marks = RunComparison.compare(kept, current, mapOf("a.kt" to diff))
        assertEquals(
            mapOf(
                key("before", 3) to "same", key("context", 5) to "same", key("rewritten", 6) to "new",
                key("after", 9) to "same", key("severity", 10) to "changed", key("untouched", 2, "b.kt") to "same",
                key("rewritten", 4) to "gone",
            ),
            marks.findings,
        )
        // Q1's result went from passed to failed; R1 failed both times, so it stays same.
        assertEquals(mapOf("Q1" to "changed", "Q3" to "new", "Q2" to "gone"), marks.cases)
        assertEquals(mapOf("R1" to "same", "R9" to "gone"), marks.requirements)
    }
}
