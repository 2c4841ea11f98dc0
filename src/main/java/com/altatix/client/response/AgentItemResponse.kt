package com.altatix.client.response

/**
 * One item of a coding-agent turn: a message, a tool step (a command, an edit, a read, a
 * browser or simulator step) or an error, with its status ("running", "waiting", "completed",
 * "failed", ...). [input] is the tool's input as JSON text.
 */
data class AgentItemResponse(
    val id: String? = null,
    val kind: String,
    val status: String? = null,
    val text: String? = null,
    val title: String? = null,
    val tool: String? = null,
    val category: String? = null,
    val detail: String? = null,
    val input: String? = null,
    val command: String? = null,
    val output: String? = null,
    val exitCode: Int? = null,
    val durationMs: Long? = null,
    val path: String? = null,
    val line: Int? = null,
    val changes: List<Change> = emptyList(),
) {
    /** A file an edit changed, and how: "add", "update" or "delete". */
    data class Change(
        val path: String,
        val kind: String,
    )
}
