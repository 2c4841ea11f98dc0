package com.altatix.ai.agent

import tools.jackson.databind.JsonNode

/** One call of a tool by the agent: its name, its JSON arguments and the message it belongs to. */
class ToolCall(
    val name: String,
    val arguments: JsonNode,
    val messageId: String = "",
)
