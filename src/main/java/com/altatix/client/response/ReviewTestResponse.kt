package com.altatix.client.response

/**
 * The state of a review's test run. [log] holds the log lines it carries; [done] says they are the
 * whole log from its start, so they replace what was shown rather than add to it. [plan] is the
 * run's QA plan with its case results, once the run has hunks to plan.
 */
data class ReviewTestResponse(
    val state: String = "none",
    val headSha: String? = null,
    val provider: String? = null,
    val draft: Boolean = false,
    val checkRunUrl: String? = null,
    val log: List<DraftLogLine> = emptyList(),
    val done: Boolean = true,
    val plan: QaPlanResponse? = null,
)
