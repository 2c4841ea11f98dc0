package com.altatix.client.response

/**
 * The drafted review of a range: its state ("none", "drafting", "ready", "failed"), comments,
 * summary, verdict event and its verdicts on the requirements.
 */
data class ReviewDraftResponse(
    val state: String = "none",
    val comments: List<DraftCommentResponse> = emptyList(),
    val requirements: List<RequirementVerdictResponse> = emptyList(),
    val summary: String = "",
    val event: String = "",
    val model: String? = null,
    val provider: String? = null,
    val error: String? = null,
    /** What a review being drafted is doing now. */
    val activity: String? = null,
    val postedUrl: String? = null,
)

/** One comment of a drafted review, with who raised it and how the reviewer judged it. */
data class DraftCommentResponse(
    val id: String,
    val file: String,
    val line: Int,
    val startLine: Int? = null,
    val side: String = "",
    val body: String = "",
    val severity: String = "",
    /** "reviewer" for the reviewer's own, else where the AI review took it from. */
    val origin: String = "",
    val originLabel: String? = null,
    val personaName: String? = null,
    val status: String = "",
    val evidence: CommentEvidence? = null,
)

/** The review's verdict on one requirement ("met" or "unmet"), and where and why. */
data class RequirementVerdictResponse(
    val id: String,
    val verdict: String,
    val why: String = "",
    val file: String? = null,
    val line: Int? = null,
    val evidence: CommentEvidence? = null,
)

/** How to show a comment's problem: trigger it, the lines it fails through, what should and does happen. */
data class CommentEvidence(
    val trigger: String,
    val trace: List<EvidenceStep> = emptyList(),
    val expected: String = "",
    val actual: String = "",
    val prove: String = "",
)

/** One line a failure passes through. */
data class EvidenceStep(
    val file: String,
    val line: Int,
    val note: String = "",
)
