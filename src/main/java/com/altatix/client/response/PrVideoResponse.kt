package com.altatix.client.response

/**
 * The PR video of a range: its [status] ("idle", "running", "postprocessing", "ready", "failed",
 * "stopped"), the agent session and provider making it, the URLs of its stored video, poster and
 * GIF, the [error] of a failed generation, its log and when it last changed.
 */
data class PrVideoResponse(
    val status: String = "idle",
    val sessionId: String? = null,
    val provider: String? = null,
    val url: String? = null,
    val posterUrl: String? = null,
    val imageUrl: String? = null,
    val error: String? = null,
    val logs: List<DraftLogLine> = emptyList(),
    val updatedAt: Long? = null,
)
