package app.review

import com.altatix.client.response.CanvasComment
import com.altatix.client.response.DraftCommentResponse
import com.altatix.client.response.ReviewDraftResponse
import com.altatix.client.response.StaticAnalysisResponse
import com.altatix.client.response.StaticFindingResponse

/** Assembles the review's comments for the canvas from static analysis and the review draft, in display order. */
internal object ReviewComments {

    fun combine(
        analysis: StaticAnalysisResponse?,
        draft: ReviewDraftResponse?,
    ): List<CanvasComment> {
        // Ids are built from analyzer, rule, file, side and line, so a rule reported twice at one
        // spot shows once, and the first finding is kept.
        val fromAnalysis = analysis?.findings.orEmpty().map { it.toCanvasComment() }.distinctBy { it.id }

        // A draft comment that came from analysis and sits at the same file, side and line
        // as a finding already shown is left out.
        val represented =
            fromAnalysis
                .map { Triple(it.file, it.side, it.line) }
                .toHashSet()
        // Dismissed draft comments never appear. Draft ids get a "review:" prefix, so they cannot
        // collide with "analysis:" ids.
        val fromDrafts =
            draft?.comments.orEmpty()
                .filter { it.status != "dismissed" }
                .filterNot { it.origin.startsWith("analysis:") && Triple(it.file, it.side, it.line) in represented }
                .map { it.toCanvasComment(draft?.provider) }

        // The sort is stable, so when file, line and severity tie, findings stay ahead of draft
        // comments.
        return (fromAnalysis + fromDrafts).sortedWith(
            compareBy({ it.file }, { it.line }, { severityRank(it.severity) }),
        )
    }

    /** Position in the canvas's severity order; unknown severities sort last. */
    fun severityRank(severity: String): Int = SEVERITY_ORDER.indexOf(severity).let { if (it < 0) SEVERITY_ORDER.size else it }

    private fun StaticFindingResponse.toCanvasComment(): CanvasComment =
        CanvasComment(
            id = "analysis:$analyzer/$rule@$file:$side:$line",
            origin = "analysis",
            source = title,
            body = message,
            severity = severity,
            file = file,
            side = side,
            line = line,
            title = title,
            persona = "$analyzer/$rule",
            verdict = verdict,
            why = why,
            whyLine = whyLine,
        )

    /**
     * Reviewer comments carry no model. Other drafts get the draft's provider, which is null when
     * there is no draft.
     */
    private fun DraftCommentResponse.toCanvasComment(provider: String?): CanvasComment =
        CanvasComment(
            id = "review:$id",
            origin = if (origin == "reviewer") "reviewer" else "review",
            source = originLabel ?: "",
            body = body,
            severity = severity,
            file = file,
            side = side,
            line = line,
            startLine = startLine,
            persona = personaName,
            model = provider.takeIf { origin != "reviewer" },
            evidence = evidence,
        )

    /**
     * Ranks are blocker 0, concern 1, question 2, nit 3, and any other severity 4.
     */
    private val SEVERITY_ORDER = listOf("blocker", "concern", "question", "nit")
}
