package com.altatix.client.response

/**
 * One event of a coding-agent session: an item that began or changed ("item"), the error that
 * stopped the agent ("error"), or an approval it asked for or got ("approval").
 */
data class AgentEvent(
    val type: String,
    val sessionId: String = "",
    val item: AgentItemResponse? = null,
    val error: Error? = null,
    val approval: Approval? = null,
) {
    /** Why the agent stopped. */
    data class Error(
        val message: String? = null,
    )

    /** A command or file change that waits for the person's leave, with its status ("pending", "allowed", "denied"). */
    data class Approval(
        val id: String? = null,
        val status: String? = null,
        val title: String = "",
        val command: String? = null,
        val path: String? = null,
    )
}
