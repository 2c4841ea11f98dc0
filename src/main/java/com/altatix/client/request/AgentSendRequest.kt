package com.altatix.client.request

/** A message to a coding agent: a new session when [sessionId] is null, else a next turn of it. */
data class AgentSendRequest(
    val sessionId: String?,
    val provider: String?,
    val prompt: String,
    val model: String? = null,
    val effort: String? = null,
    val permissionMode: String? = null,
)
