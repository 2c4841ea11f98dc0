package app.review

import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolEffect
import com.altatix.ai.agent.ToolResult
import com.altatix.client.response.WidgetResponse
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * A tool an agent can call. A tool writes one of the two forms of execute; each form defaults to
 * the other.
 */
interface AgentTool {
    val name: String
    val title: String
    val description: String
    val schema: JsonObjectSchema
    val effect: ToolEffect get() = ToolEffect.READ

    suspend fun execute(args: JsonNode, context: ToolContext): ToolOutput =
        ToolOutput(execute(ToolCall(name, args, context.messageId)).text, title)

    suspend fun execute(call: ToolCall): ToolResult =
        ToolResult.of(execute(call.arguments, ToolContext(call.messageId)).text)
}

/** Where a tool runs: the chat message its call belongs to. */
class ToolContext(val messageId: String = "")

/**
 * A tool's output: [text] for the model, [preview] for the person's line of the call, an optional
 * [widget], and a [hint] for the model's next step.
 */
data class ToolOutput(
    val text: String,
    val preview: String,
    val widget: WidgetResponse? = null,
    val hint: String? = null,
)

/** An agent: its tools, its prompt and how many turns it may take. */
interface Agent {
    val id: String

    fun getToolSet(): ToolSet

    fun getSystemPrompt(): String

    fun getMaxTurns(): Int?
}

/** The tools of an agent, found by name. */
class ToolSet(val tools: List<AgentTool>) {
    fun find(name: String): AgentTool? = tools.firstOrNull { it.name == name }
}
