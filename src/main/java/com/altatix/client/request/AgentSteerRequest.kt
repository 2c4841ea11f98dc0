package com.altatix.client.request

/** Words handed to a coding agent while its turn is still running. */
data class AgentSteerRequest(
    val sessionId: String,
    val prompt: String,
)
