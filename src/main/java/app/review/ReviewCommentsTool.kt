/*
 * Turns a change's review draft into one block of text for the agent. `execute` resolves the
 * target from the call's arguments and fetches the draft. It then either returns a short no-review
 * message or passes the draft to `buildSummary`. That method splits the comments into those the
 * reviewer owns and those still unjudged, sorts them, and builds each entry with `formatComment`
 * and each unmet requirement with `formatRequirement`.
 */
package app.review

import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolEffect
import com.altatix.ai.agent.ToolResult
import com.altatix.bugreview.loop.ReviewTarget
import com.altatix.client.response.DraftCommentResponse
import com.altatix.client.response.RequirementVerdictResponse
import com.altatix.client.response.ReviewDraftResponse
import dev.langchain4j.model.chat.request.json.JsonObjectSchema

/**
 * Fetches the review on a change and lays out, for the agent to fix, the
 * comments to address: every comment the reviewer wrote, plus the AI
 * review's comments the reviewer has approved. A comment the reviewer
 * dismissed is never surfaced; one the reviewer has not judged yet is listed
 * only when `all` is set.
 *
 * Returns text for the agent to read. It resolves the target from the call's
 * arguments.
 */
class ReviewCommentsTool(
    private val reviewService: ReviewService,
    private val targetResolver: ReviewTargetResolver,
) : AgentTool {

    override val name = "review_comments"
    override val title = "Reading the review's comments"
    override val description = "The comments to address on a change, as the person left them in Revora's Code Review: the ones they wrote and the AI review's they approved, each with its file and lines, severity, who raised it and its evidence; then the requirements the review found not met. Fix them in the code, then ask the person to review again in Revora. Leave base and head out for the range open in Code Review."

    /**
     * None of the three properties is marked required, so a call with no arguments is valid. In
     * that case the resolver picks the range and `all` is off.
     */
    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("base", "The older revision: a branch, tag or commit, as Code Review names it. Leave out for the range open in Code Review.")
        .addStringProperty("head", "The newer revision, or WORKTREE for the files on disk. Leave out with base.")
        .addBooleanProperty("all", "Also the AI review's comments the person has not judged yet. Default false.")
        .build()

    override val effect = ToolEffect.READ

    override suspend fun execute(toolCall: ToolCall): ToolResult {
        val target = targetResolver.resolve(toolCall.arguments)
        // Only an explicit true turns this on. A missing argument gives null, and null `== true`
        // is false.
        val includeAll = toolCall.arguments["all"]?.asBoolean() == true
        val response = reviewService.fetchReviewDraft(target.base, target.head)
        // Both checks must hold. A draft whose state is "none" but that already has comments still
        // gets a full summary.
        if (response.state == "none" && response.comments.isEmpty()) {
            return ToolResult.of("No review of ${target.said} yet. Ask the person to open the change in Revora's Code Review and press Review, or to leave comments there.")
        }
        return ToolResult.of(buildSummary(target, response, includeAll))
    }

    private fun buildSummary(
        target: ReviewTarget,
        response: ReviewDraftResponse,
        includeAll: Boolean,
    ): String {
        // Dismissed comments are dropped before any split, so they count toward no total,
        // including the hidden-comment hint.
        val comments = response.comments.filter { it.status != "dismissed" }
        // A reviewer-written comment counts here whatever its status. An AI comment counts only
        // once its status is "approved".
        val reviewerOwned = comments.filter { it.origin == "reviewer" || it.status == "approved" }
        // This is the remainder: AI comments that are neither approved nor dismissed. They are
        // shown only when `includeAll` is set.
        val aiOpen = comments.filter { it !in reviewerOwned }
        val shown = if (includeAll) reviewerOwned + aiOpen else reviewerOwned
        val sorted = shown.sortedWith(compareBy({ it.file }, { it.startLine ?: it.line }))
        val unmet = response.requirements.filter { it.verdict == "unmet" }

        val out = StringBuilder()
        // The headline counts only reviewer-owned comments, even when `all` lists the unjudged
        // ones below it.
        out.append("Review of ${target.said}: ${TextFormat.pluralize(reviewerOwned.size, "comment")} to address")
        if (unmet.isNotEmpty()) out.append(", ${TextFormat.pluralize(unmet.size, "requirement")} not met")
        out.append('.')
        // The hint appears only when unjudged comments exist and are being hidden. With `all` set,
        // they are listed instead.
        if (!includeAll && aiOpen.isNotEmpty()) {
            out.append(" ${TextFormat.pluralize(aiOpen.size, "more comment")} from the AI review the person has not judged yet (all: true shows them).")
        }
        if (response.state == "drafting") {
            out.append(" The review is still being written: more may come.")
        }
        out.append('\n')

        response.summary.takeIf { it.isNotBlank() }?.let {
            out.append("\nThe review's summary:\n").append(it.trim()).append('\n')
        }
        // Numbers run from 1 in sorted order. The flag is true for reviewer-written comments too,
        // so `formatComment` checks origin before it.
        sorted.forEachIndexed { index, comment ->
            out.append('\n').append(formatComment(index + 1, comment, comment in reviewerOwned))
        }
        if (unmet.isNotEmpty()) {
            out.append("\nRequirements the review found not met:\n")
            unmet.forEach { out.append(formatRequirement(it)) }
        }
        out.append("\nNext: fix these in the code. Then tell the person, who reviews again in Revora; never post to GitHub yourself.")
        return out.toString()
    }

    private fun formatComment(index: Int, comment: DraftCommentResponse, approved: Boolean): String {
        val out = StringBuilder()
        val location = if (comment.startLine != null && comment.startLine != comment.line) {
            "${comment.startLine}-${comment.line}"
        } else {
            "${comment.line}"
        }
        // Origin is tested first, so a reviewer's own comment is never labelled as an approved AI
        // comment.
        val who = when {
            comment.origin == "reviewer" -> "written by the reviewer"
            approved -> "from the AI review, approved by the reviewer"
            else -> "from the AI review, not judged yet"
        }
        // Any side other than "LEFT", including null, prints as the new side.
        val side = if (comment.side == "LEFT") "old side" else "new side"
        out.append("$index. [${comment.severity}] ${comment.file}:$location ($side) · $who · id ${comment.id}\n")
        // Every body line gets a three-space indent, so multi-line bodies stay under their
        // numbered header.
        out.append(comment.body.trim().prependIndent("   ")).append('\n')
        comment.evidence?.let { evidence ->
            out.append("   Evidence. Trigger: ${evidence.trigger}\n")
            if (evidence.expected.isNotBlank()) out.append("   Should: ${evidence.expected}\n")
            if (evidence.actual.isNotBlank()) out.append("   Does: ${evidence.actual}\n")
            evidence.trace.forEach { step ->
                val note = if (step.note.isBlank()) "" else " (${step.note})"
                out.append("   Through: ${step.file}:${step.line}$note\n")
            }
            out.append("   Prove it: ${evidence.prove}\n")
        }
        return out.toString()
    }

    private fun formatRequirement(requirement: RequirementVerdictResponse): String {
        val out = StringBuilder()
        // A blank `why` prints as "not met".
        out.append("- ${requirement.id}: ${requirement.why.ifBlank { "not met" }}")
        // Location appears only when a file is set. A line alone is ignored, giving "(A.kt:42)" or
        // "(A.kt)".
        requirement.file?.let { out.append(" (${it}${requirement.line?.let { l -> ":$l" } ?: ""})") }
        out.append('\n')
        requirement.evidence?.let {
            out.append("  Trigger: ${it.trigger}. Prove it: ${it.prove}\n")
        }
        return out.toString()
    }
}
