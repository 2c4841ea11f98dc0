package com.altatix.client.response

/** What the analyzers found on a range, and how their run went. */
data class StaticAnalysisResponse(
    val findings: List<StaticFindingResponse> = emptyList(),
    /** The analyzers that ran, and those that failed. */
    val ran: List<String> = emptyList(),
    val failed: List<String> = emptyList(),
    val notes: List<String> = emptyList(),
    /** Findings left out as muted. */
    val muted: Int = 0,
    val files: Int = 0,
    val millis: Long = 0L,
    val triageModel: String? = null,
    val triageNotes: List<String> = emptyList(),
)

/** One analyzer finding at a line of one side ("base" or "head"), with its triage verdict if judged. */
data class StaticFindingResponse(
    val analyzer: String,
    val rule: String,
    val title: String = "",
    val file: String,
    val line: Int,
    val severity: String = "",
    val message: String = "",
    val side: String = "head",
    val verdict: String? = null,
    val why: String? = null,
    val whyLine: Int? = null,
)
