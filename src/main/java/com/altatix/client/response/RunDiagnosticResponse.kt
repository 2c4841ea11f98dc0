package com.altatix.client.response

/**
 * A problem a run showed (a console or page error, a failed request, a failed flow): its [kind],
 * [severity] ("error" or "warning"), the QA case it fell in, when it happened ([at], epoch ms, and
 * [videoSec], seconds into the recording), a one-line [summary] with its full [detail], and for a
 * request its [url] and HTTP [status].
 */
data class RunDiagnosticResponse(
    val caseId: String? = null,
    val kind: String,
    val severity: String,
    val at: Long? = null,
    val videoSec: Double? = null,
    val summary: String,
    val detail: String? = null,
    val url: String? = null,
    val status: Int? = null,
)
