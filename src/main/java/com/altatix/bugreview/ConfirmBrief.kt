package com.altatix.bugreview

import app.review.TextFormat
import com.altatix.client.response.CanvasComment
import com.altatix.client.response.CanvasHunk
import com.altatix.client.response.CanvasStory
import com.altatix.client.response.CommentEvidence
import com.altatix.client.response.EvidenceStep
import com.altatix.client.response.RequirementVerdictResponse
import com.altatix.client.response.ReviewRequirement

/**
 * Prepares the handoff to the coding agent that proves or disproves an audit by running the app.
 *
 * The audit's claims render into one numbered list that is both part of the prompt and kept
 * on its own in [list]. Every claim is something to check, never a mismatch already found.
 */
internal data class ConfirmBrief(
    val ask: String?,
    val comments: Int,
    val risks: Int,
    val cases: Int,
    val untested: Int,
    /** The numbered claim list as it stands inside [ask] (absent when there are no claims). */
    val list: String? = null,
    /** Of the claims, how many are requirement records the agent must prove this change meets. */
    val requirements: Int = 0,
) {
    /** Numbered claims in the prompt. */
    val claims: Int get() = comments + risks + cases + untested + requirements

    companion object {
        fun fromAudit(
            base: String,
            head: String,
            stories: List<CanvasStory>,
            comments: List<CanvasComment>,
            requirements: List<ReviewRequirement> = emptyList(),
            verdicts: List<RequirementVerdictResponse> = emptyList(),
        ): ConfirmBrief {
            val lines = ArrayList<String>()
            var commentCount = 0
            var riskCount = 0
            var caseCount = 0
            var untestedCount = 0
            var findings = 0
            var number = 0

            // The change's own requirement records lead the list.
            if (requirements.isNotEmpty()) {
                // With duplicate ids, associateBy keeps the last verdict for each id. A
                // requirement with no verdict renders without a status.
                val byId = verdicts.associateBy { it.id }
                lines.add("")
                lines.add("Requirements the change must meet")
                lines.add("")
                for (requirement in requirements) {
                    number++
                    val verdict = byId[requirement.id]
                    lines.add("  $number. " + indentLines(describeRequirement(requirement, verdict)))
                }
            }

            stories.forEachIndexed { storyIndex, story ->
                // A story reaches the prompt only through the claims landing under one of its
                // change headings.
                val storyLines = ArrayList<List<String>?>()
                story.changes.forEachIndexed { changeIndex, change ->
                    val claims = ArrayList<String>()
                    for (comment in keepRealComments(change.comments)) {
                        claims.add(describeComment(comment))
                        commentCount++
                        if (comment.evidence != null) findings++
                    }
                    // Only tags flagged as risks become claims.
                    for (tag in change.tags.filter { it.risk }) {
                        claims.add("Needs care, ${tag.label}: ${tag.why}")
                        riskCount++
                    }
                    for (testCase in change.cases) {
                        val at = testCase.at?.let { " (${it.file}:${it.startLine})" } ?: ""
                        claims.add("Try ${testCase.function}, ${testCase.title}: ${testCase.text}$at")
                        caseCount++
                    }
                    if (change.untested) {
                        claims.add("Its behavior changed and no test did.")
                        untestedCount++
                    }
                    // Numbers are minted under their change only. A change without claims
                    // (all filtered out as not_real, or none at all) is elided whole, hunks included.
                    storyLines.add(if (claims.isEmpty()) null else buildList {
                        add("Change ${storyIndex + 1}.${changeIndex + 1}: ${change.title}")
                        for (hunk in change.hunks) add("  " + describeHunk(hunk))
                        for (claim in claims) {
                            // One counter runs across requirements, stories and loose comments.
                            // The prompt can then say "numbered 1 to N", and requirements take the
                            // first numbers that requirementAsk points at.
                            number++
                            add("  $number. " + indentLines(claim))
                        }
                    })
                }
                // A story every one of whose changes was elided is elided as well.
                val visible = storyLines.filterNotNull()
                if (visible.isNotEmpty()) {
                    lines.add("")
                    // storyIndex comes from all stories, so an elided story leaves a gap in the
                    // story numbering rather than renumbering those after it.
                    lines.add("${storyIndex + 1}. ${story.title}")
                    for (storyLine in visible) {
                        lines.add("")
                        lines.addAll(storyLine)
                    }
                }
            }

            // Comments that belong to no change of a story.
            val loose = keepRealComments(comments)
            if (loose.isNotEmpty()) {
                lines.add("")
                lines.add("On no change of a story")
                lines.add("")
                for (comment in loose) {
                    number++
                    lines.add("  $number. " + indentLines(describeComment(comment)))
                    // Loose comments count toward the same totals as comments under a change.
                    commentCount++
                    if (comment.evidence != null) findings++
                }
            }

            val counts = ConfirmBrief(
                ask = null,
                comments = commentCount,
                risks = riskCount,
                cases = caseCount,
                untested = untestedCount,
                requirements = requirements.size,
            )
            // With no claims there is nothing to ask, so ask and list stay null, while the counts,
            // requirements included, still come back.
            if (number == 0) return counts

            // The head value "WORKTREE" stands for uncommitted changes and needs different wording
            // than a commit range.
            val scope = if (head == "WORKTREE") {
                "the uncommitted changes against `$base`"
            } else {
                "what changed between `$base` and `$head`"
            }
            // The verb agrees with the count: 1 gives "claim carries", 3 gives "claims carry".
            val evidence = if (findings == 0) "" else
                "${TextFormat.pluralize(findings, "claim")} carr${if (findings == 1) "ies" else "y"} the auditor's evidence: how to break it, the lines it fails through, what should happen and what happens, and how to prove it. " +
                "For those, write and run the test the evidence describes, as close to it as you can reach: it is the source of the run, not a hint. "
            // The same agreement applies here: 1 requirement "is a requirement", 2 "are
            // requirements".
            val requirementAsk = if (requirements.isEmpty()) "" else
                "The first ${TextFormat.pluralize(requirements.size, "claim")} ${if (requirements.size == 1) "is a requirement" else "are requirements"} the change must meet: run each one's check, and report a bug when the app does not do what its after says. "
            val ask = listOf(
                "Prove or disprove this audit of $scope by running the app. Under each change is what the audit claims about it, numbered 1 to $number. " +
                    requirementAsk + evidence +
                    "For each number, try to show it with a run: report a bug when a run shows the problem, with the run that shows it, and at the end say which numbers a run showed to be fine and which you could not reach.",
            ).plus(lines).joinToString("\n")
            // The list drops the blank line that opens each section, so it starts at its first
            // heading. The prompt keeps that blank line as the gap after its opening paragraph.
            return counts.copy(ask = ask, list = lines.joinToString("\n").trim('\n'))
        }

        /**
         * Drops the comments the auditor judged not_real; comments with any other verdict stay in.
         */
        private fun keepRealComments(comments: List<CanvasComment>): List<CanvasComment> =
            comments.filter { it.verdict != "not_real" }

        /**
         * A requirement record as the agent must prove true of the app. The review's verdict,
         * when there is one, rides the first line as context.
         */
        private fun describeRequirement(
            requirement: ReviewRequirement,
            verdict: RequirementVerdictResponse?,
        ): String = buildString {
            // Only "met" and "unmet" add a status. A null or any other verdict adds nothing.
            val status = when (verdict?.verdict) {
                "unmet" -> {
                    // A blank reason is dropped, so the status never ends in a dangling colon.
                    val why = verdict.why.takeIf { it.isNotBlank() }
                    " (the review judged it not met${if (why != null) ": $why" else ""})"
                }
                "met" -> " (the review judged it met from the code; a run has not shown it)"
                else -> ""
            }
            append("Requirement ${requirement.id}, ${requirement.title}$status")
            append("\nWhen: ${requirement.`when`}")
            // "new" shows no before and "kept" shows no after. Any other kind shows both Before
            // and After.
            if (requirement.kind != "new") {
                // Kept requirements read as what must stay, not as a before.
                val heldOrWas = if (requirement.kind == "kept") "Must stay" else "Before"
                append("\n$heldOrWas: ${requirement.before}")
            }
            if (requirement.kind != "kept") append("\nAfter: ${requirement.after}")
            append("\nCheck: ${requirement.check}")
        }

        private fun describeComment(comment: CanvasComment): String {
            val head = buildString {
                append("Comment (${comment.severity}) at ${comment.file}:${comment.line}")
                if (comment.side == "base") append(" before the change")
                append(": ")
                // A blank title is skipped so the body does not follow a stray ". ".
                if (comment.title.isNotBlank()) append(comment.title).append(". ")
                append(comment.body)
            }
            // A comment without evidence renders as its single head line.
            val evidence = comment.evidence ?: return head
            return head + "\n" + describeEvidence(evidence)
        }

        /**
         * Evidence is a hypothesis to verify, rendered as the shape of the test that would
         * settle it.
         */
        private fun describeEvidence(evidence: CommentEvidence): String = buildString {
            append("Break it with: ${evidence.trigger}")
            if (evidence.trace.isNotEmpty()) {
                // An empty trace omits the line instead of printing an empty chain.
                append("\nIt fails through: " + evidence.trace.joinToString(" → ") { describeStep(it) })
            }
            if (evidence.expected.isNotBlank()) append("\nExpected: ${evidence.expected}")
            if (evidence.actual.isNotBlank()) append("\nActually: ${evidence.actual}")
            append("\nProve it: ${evidence.prove}")
        }

        private fun describeHunk(hunk: CanvasHunk): String {
            // The head range is used when present, and the base range otherwise. With neither,
            // only the file is named.
            val range = hunk.head ?: hunk.base
            val location = if (range == null) hunk.file else "${hunk.file}:${range.start}-${range.end}"
            return if (hunk.name == null) "$location (${hunk.status})" else "${hunk.name}, $location (${hunk.status})"
        }

        /**
         * Continuation lines indent to the depth of the number's text, so a claim's evidence
         * block reads as one numbered record instead of spilling its lines back to the margin.
         */
        private fun indentLines(text: String): String =
            text.trim().lines().joinToString("\n     ")

        private fun describeStep(step: EvidenceStep): String =
            "${step.file}:${step.line}" + if (step.note.isBlank()) "" else " (${step.note})"
    }
}
