/*
 * Assembles the ordered list of next-step rows for a review from the brief, analysis, draft and
 * testing results, plus counts of unreviewed commits, range files and an uncommitted flag.
 * buildActions runs its checks in a fixed order: bug hunt, draft, triage, tests, commit. Each
 * check adds at most one row, so the list keeps that order. summarizeCounts supplies the bug-hunt
 * row's text, and the object keeps no state between calls.
 */
package app.review

import com.altatix.bugreview.ConfirmBrief
import com.altatix.client.response.CanvasAction
import com.altatix.client.response.CanvasAnalysis
import com.altatix.client.response.CanvasDraft
import com.altatix.client.response.SneakTesting

/**
 * Builds the list of actions offered for a review. A row only appears when there is
 * something for it to act on.
 */
internal object ActionPlanner {
    fun buildActions(
        brief: ConfirmBrief,
        analysis: CanvasAnalysis,
        draft: CanvasDraft,
        testing: SneakTesting,
        unreviewedCommits: Int,
        rangeFiles: Int,
        uncommitted: Boolean,
    ): List<CanvasAction> = buildList {
        // The bug-hunt row shows when commits are unreviewed or the brief makes claims. With 3
        // unreviewed commits and 0 claims it still appears, carrying the no-claim text from
        // summarizeCounts; with 0 of both it is dropped.
        if (unreviewedCommits > 0 || brief.claims > 0) {
            add(CanvasAction("find-bugs", summarizeCounts(brief), brief.claims, brief.ask))
        }
        // At most one draft-review row is added. A state other than the three named falls to else,
        // which offers drafting only when the range has files. A "ready" draft that still has
        // comments adds nothing.
        when (draft.state) {
            "failed" -> add(
                CanvasAction(
                    "draft-review",
                    "The last draft of the review's comments did not finish.",
                ),
            )
            "drafting" -> add(
                CanvasAction("draft-review", "The review's comments are being drafted now."),
            )
            "ready" -> if (draft.comments == 0) add(
                CanvasAction(
                    "draft-review",
                    "The drafted review has no comment left on this range.",
                ),
            )
            else -> if (rangeFiles > 0) add(
                CanvasAction("draft-review", "No review comments are drafted for this range yet."),
            )
        }
        // Findings not anchored count as unjudged, so 5 comments with 3 anchored gives 2. If
        // anchored exceeds comments the difference is negative and no row is added.
        val unjudgedFindings = analysis.comments - analysis.anchored
        // The verb switches to "is" only for exactly one finding.
        if (unjudgedFindings > 0) {
            add(
                CanvasAction(
                    "triage",
                    "${TextFormat.pluralize(unjudgedFindings, "finding")} of the analyzers " +
                        "${if (unjudgedFindings == 1) "is" else "are"} not judged in context yet.",
                    unjudgedFindings,
                ),
            )
        }
        // The row depends on having commands to run, not on testing.tests, so a nonzero test count
        // with no commands shows nothing.
        if (testing.commands.isNotEmpty()) {
            add(
                CanvasAction(
                    "run-tests",
                    "${TextFormat.pluralize(testing.tests, "test file")} changed with it; " +
                        "nothing here has run them.",
                    testing.tests,
                    commands = testing.commands,
                ),
            )
        }
        // Uncommitted work alone is not enough: a range with 0 files hides the commit row.
        if (uncommitted && rangeFiles > 0) {
            add(
                CanvasAction(
                    "commit",
                    "${TextFormat.pluralize(rangeFiles, "file")} of uncommitted work.",
                    rangeFiles,
                ),
            )
        }
    }

    // Describes the non-zero counts of the brief, or says that it makes no claim.
    private fun summarizeCounts(brief: ConfirmBrief): String {
        // Each count adds a phrase only when positive, and listOfNotNull drops the rest. The order
        // here fixes the order of phrases in the joined sentence, so 2 requirements and 1 untested
        // change give two phrases, requirements first.
        val claims = listOfNotNull(
            brief.requirements.takeIf { it > 0 }?.let { TextFormat.pluralize(it, "requirement") },
            brief.comments.takeIf { it > 0 }?.let { TextFormat.pluralize(it, "comment") },
            brief.risks.takeIf { it > 0 }?.let { TextFormat.pluralize(it, "risk") },
            brief.cases.takeIf { it > 0 }?.let { "${TextFormat.pluralize(it, "case")} to try" },
            brief.untested.takeIf { it > 0 }?.let { "${TextFormat.pluralize(it, "change")} with no test" },
        )
        // When no count is positive the list is empty, and the text says nothing here can be shown
        // by a run.
        return if (claims.isEmpty()) {
            "The page makes no claim a run could show; a hunt looks in what changed by itself."
        } else {
            "A run of the app can show ${TextFormat.joinWithAnd(claims)}: " +
                "until one does, none of it is proven."
        }
    }
}
