/*
 * Builds a plain-text status report for an agent about one change's review. `execute` first
 * resolves base and head from the call arguments, because both fetches need them. It then loads
 * the review draft from the client and the requirements report from the repository for that same
 * range. The result is one string: the review part comes first, then each requirement with the
 * review's verdict and the last run on it, matched by requirement id. The two label maps are
 * read-only and only turn stored codes into wording.
 */
package app.review

import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolEffect
import com.altatix.ai.agent.ToolResult
import dev.langchain4j.model.chat.request.json.JsonObjectSchema

/**
 * Agent tool that reports where a change's review stands: its state, verdict, comments and summary,
 * and the requirements the review judges against, with the review's verdict and the last run on each.
 */
class ReviewStatusTool(
    private val client: ReviewClient,
    private val requirements: RequirementRepository,
    private val targetResolver: ReviewTargetResolver,
) : AgentTool {

    override val name: String = "review_status"

    override val title: String = "Reading where the review stands"

    override val description: String =
        "Where a change's review stands in WTFCode's Code Review: whether it was reviewed, its verdict and " +
        "summary, its comments by severity, whether it was posted; and its requirements (what the change " +
        "must do), their state, the review's verdict on each and what a run showed. Leave base and head " +
        "out for the range open in Code Review."

    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty(
            "base",
            "The older revision, as Code Review names it. Leave out for the range open in Code Review.",
        )
        .addStringProperty(
            "head",
            "The newer revision, or WORKTREE for the files on disk. Leave out with base.",
        )
        .build()

    override val effect: ToolEffect = ToolEffect.READ

    /**
     * Nothing here catches errors, so a failure in the resolver, client or repository propagates
     * out of the call instead of producing a report.
     */
    override suspend fun execute(call: ToolCall): ToolResult {
        val target = targetResolver.resolve(call.arguments)
        val draft = client.fetchReviewDraft(target.base, target.head)
        val report = requirements.loadRequirements(target.base, target.head)
        val out = buildString {
            append("Review of ${target.said}.\n\n")
            // Any state other than the three named ones counts as a finished review and falls
            // through to `else`.
            when (draft.state) {
                "failed" -> append("The last review failed${draft.error?.let { ": $it" }.orEmpty()}.\n")
                "drafting" -> append("The review is being written now${draft.activity?.let { ": $it" }.orEmpty()}.\n")
                "none" -> append("Not reviewed yet: the person presses Review in Code Review to draft one.\n")
                else -> {
                    val model = draft.model?.let { " on $it" } ?: ""
                    // An event with no label is shown as its raw code, so a new event value still
                    // renders; for example "request_changes" becomes "request changes".
                    val event = eventLabels[draft.event] ?: draft.event
                    append("Reviewed$model; its verdict: $event.\n")
                }
            }
            // Dismissed comments are dropped before every count below, so they appear in no total.
            val comments = draft.comments.filter { it.status != "dismissed" }
            if (comments.isNotEmpty()) {
                // This yields text such as "2 major, 1 minor", listing each severity with its
                // number of comments.
                val counts = comments.groupingBy { it.severity }.eachCount()
                    .entries.joinToString { (severity, count) -> "$count $severity" }
                val fromReviewer = comments.count { it.origin == "reviewer" }
                val approved = comments.count { it.origin != "reviewer" && it.status == "approved" }
                // This counts what remains, which is non-reviewer comments in any status other
                // than approved. For example, with 5 comments, 2 from the reviewer and 1 approved,
                // it gives 5 - 2 - 1 = 2.
                val unjudged = comments.size - fromReviewer - approved
                append(
                    "Comments: $counts; $fromReviewer written by the reviewer, " +
                        "$approved approved from the AI review, $unjudged not judged yet.",
                )
                append(" review_comments reads them.\n")
            }
            draft.postedUrl?.let { append("Posted to GitHub: $it\n") }
            // A blank summary is skipped entirely, and a non-blank one is trimmed.
            draft.summary.takeIf { it.isNotBlank() }?.let { append("\nSummary:\n${it.trim()}\n") }

            val state = stateLabels[report.state] ?: report.state
            append("\nRequirements: $state.\n")
            // These maps are keyed by requirement id, and a requirement with no verdict or run
            // simply omits that part. If ids repeat, `associateBy` keeps the last entry.
            val verdictById = draft.requirements.associateBy { it.id }
            val runById = report.runs.associateBy { it.id }
            for (req in report.requirements) {
                append("- ${req.id} ${req.title} (${req.kind}). ")
                append("When ${req.`when`}")
                if (req.before.isNotBlank()) append("; before: ${req.before}")
                append("; after: ${req.after}; check: ${req.check}.")
                verdictById[req.id]?.let { v ->
                    append(" Review: ${v.verdict}${if (v.why.isNotBlank()) " (${v.why})" else ""}.")
                }
                runById[req.id]?.let { run ->
                    append(" Run: ${run.result}${if (run.detail.isNotBlank()) " (${run.detail})" else ""}.")
                }
                append('\n')
            }
            // Issues are listed together after all requirements rather than under the requirement
            // they name.
            for (issue in report.issues) {
                append("  Can't be checked as written: ${issue.requirement} ${issue.field}: ${issue.text}\n")
            }
            // The hint to draft requirements appears only when none exist yet.
            if (report.state == "none") {
                append("propose_requirements writes them as a draft for the person to confirm.\n")
            }
        }
        return ToolResult.of(out)
    }

    companion object {
        private val eventLabels: Map<String, String> = mapOf(
            "comment" to "comment",
            "approve" to "approve",
            "request_changes" to "request changes",
        )

        /** How each requirements state is described to the agent. */
        private val stateLabels: Map<String, String> = mapOf(
            "none" to "none yet",
            "draft" to "a draft, not confirmed: the review does not judge the change against them until the person confirms",
            "confirmed" to "confirmed by the person; the review judges the change against them",
            "skipped" to "the person chose to review without requirements",
        )
    }
}
