package com.altatix.client.response

/**
 * One step of a recorded run: its log line number, the QA case or requirement it belongs to, its
 * kind and text, whether it passed, when it ran ([at], epoch ms, and [videoSec], seconds into the
 * recording) and its screenshot.
 */
data class RunStepResponse(
    val seq: Int,
    val caseId: String? = null,
    val kind: String,
    val text: String,
    val passed: Boolean = true,
    val at: Long,
    val videoSec: Double? = null,
    val screenshot: String? = null,
)
