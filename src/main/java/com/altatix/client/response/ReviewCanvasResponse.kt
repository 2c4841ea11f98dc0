package com.altatix.client.response

/**
 * The review canvas of a range: its stories of changes with the comments placed on them, the
 * comments that fit no change, the analyzers' and the draft's summaries, the other files, the
 * actions offered and the range's requirements.
 */
data class ReviewCanvasResponse(
    val base: String,
    val head: String,
    val casesReady: Boolean,
    val stats: CanvasStats,
    val areas: List<String>,
    val stories: List<CanvasStory>,
    val elsewhere: List<CanvasComment>,
    val analysis: CanvasAnalysis,
    val draft: CanvasDraft,
    /** The files of the range outside the stories: skimmed, then skipped. */
    val rest: List<CanvasFile>,
    val actions: List<CanvasAction>,
    val requirements: ReviewRequirementsResponse?,
)

/** The range's counts. */
data class CanvasStats(
    val files: Int,
    val added: Int,
    val removed: Int,
    val changes: Int,
    val risky: Int,
    val untested: Int,
    val comments: Int,
    val minutes: Int,
)

/** One story on the canvas, its state, its changes and its links to and from other stories. */
data class CanvasStory(
    val id: String,
    val title: String,
    val state: String,
    val changes: List<CanvasChange>,
    val outbound: List<CanvasLink>,
    val inbound: List<CanvasLink>,
    val commands: List<String>,
    val steps: List<String>,
    /** What the story's change reaches, from the impact engine. */
    val reached: List<CanvasReachedEntry>,
)

/** A link to another story, by id and title, with the names that carry it. */
data class CanvasLink(
    val id: String,
    val title: String,
    val names: List<String>,
)

/** One change (chapter) of a story, with its hunks, tests, comments and cases. */
data class CanvasChange(
    val id: Int,
    val title: String,
    val area: String,
    val why: String,
    val tags: List<SneakTag>,
    val untested: Boolean,
    val hunks: List<CanvasHunk>,
    val tests: List<SneakFile>,
    val comments: List<CanvasComment>,
    val cases: List<SneakCase>,
    val caption: String? = null,
    val captionAt: Int? = null,
    val caseId: String? = null,
    val diagrams: List<String> = emptyList(),
)

/** A changed symbol, or a whole file when [name] is null, with its semantic kind if classified. */
data class CanvasHunk(
    val file: String,
    val baseFile: String? = null,
    val base: SneakSpan? = null,
    val head: SneakSpan? = null,
    val name: String? = null,
    val status: String = "",
    val what: String = "",
    val semantic: String? = null,
    val semanticLabel: String? = null,
)

/** A comment on the canvas, from the analyzers ("analysis") or the review ("review", "reviewer"). */
data class CanvasComment(
    val id: String,
    val origin: String,
    val source: String,
    val body: String,
    val severity: String,
    val file: String,
    val side: String,
    val line: Int,
    val startLine: Int? = null,
    val title: String = "",
    val persona: String? = null,
    val model: String? = null,
    val verdict: String? = null,
    val why: String? = null,
    val whyLine: Int? = null,
    val evidence: CommentEvidence? = null,
)

/** What a story's change reaches: a symbol, how and why, and in how many hops. */
data class CanvasReachedEntry(
    val id: String,
    val qualified: String,
    val kind: String,
    val why: String,
    val file: String,
    val line: Int,
    val hops: Int,
    val viaBoundary: Boolean,
)

/** The analyzers' run on the canvas: tools, counts of their comments and of those judged. */
data class CanvasAnalysis(
    val tools: List<String>,
    val failed: List<String>,
    val notes: List<String>,
    val comments: Int,
    val anchored: Int,
    val muted: Int,
    val files: Int,
    val millis: Long,
    val triageModel: String?,
    val triageNotes: List<String>,
    val analysisId: String?,
)

/** The drafted review on the canvas: its state and how many comments it adds. */
data class CanvasDraft(
    val state: String,
    val comments: Int,
    val model: String?,
    val provider: String?,
)

/** A file of the range outside the stories; [skipped] tells a skipped file from a skimmed one. */
data class CanvasFile(
    val path: String,
    val status: String,
    val added: Int,
    val removed: Int,
    val area: String,
    val why: String,
    val skipped: Boolean,
)

/** An action offered for the review: what it is, why, its count and the prompt or commands it runs. */
data class CanvasAction(
    val id: String,
    val text: String,
    val count: Int? = null,
    val ask: String? = null,
    val commands: List<String> = emptyList(),
)
