package com.altatix.ai.agent

/** What a tool hands back to the agent: the text the model reads. */
data class ToolResult(val text: String) {
    companion object {
        fun of(text: String): ToolResult = ToolResult(text)
    }
}
