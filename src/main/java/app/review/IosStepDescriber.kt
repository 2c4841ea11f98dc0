/*
 * Resolves an agent item's tool name and, for the four iOS tools, builds a one-line label, partly
 * from its JSON input. isIosStep and describe both go through extractToolName, so any item
 * isIosStep rejects still gets the generic "iOS step" label from describe.
 */
package app.review

import com.altatix.client.Json
import com.altatix.client.response.AgentItemResponse

/**
 * Recognizes iOS tool steps among agent items and renders a short
 * human-readable description.
 */
object IosStepDescriber {
    fun isIosStep(item: AgentItemResponse): Boolean = extractToolName(item) in iosTools

    fun describe(item: AgentItemResponse): String {
        val tool = extractToolName(item) ?: return "iOS step"
        // An absent input or one that fails to parse leaves args null, and every branch then falls
        // back to its argument-free text.
        val args = item.input?.let { runCatching { Json.mapper.readTree(it) }.getOrNull() }

        return when (tool) {
            "ios_record" ->
                when (args?.path("action")?.asString("")?.lowercase()) {
                    "stop" -> "Stop iOS recording"
                    else -> "Start iOS recording"
                }
            "ios_run_flow" -> {
                val flow = args?.path("flow")?.asString("")?.takeIf { it.isNotBlank() }
                if (flow != null) "Run flow $flow" else "Run inline Maestro flow"
            }
            "ios_screenshot" -> {
                val label = args?.path("label")?.asString("")?.takeIf { it.isNotBlank() }
                if (label != null) "Screenshot $label" else "iOS screenshot"
            }
            "ios_logs" -> "Read iOS logs"
            else -> "iOS step"
        }
    }

    private fun extractToolName(item: AgentItemResponse): String? {
        // "x__ios_logs" gives "ios_logs"; a name without "__" is kept whole. A blank but non-null
        // tool yields null without trying the title.
        val raw = item.tool?.substringAfterLast("__")
            // Without a tool, fall back to the part of the title after the last '·'.
            ?: item.title?.substringAfterLast('·')?.trim()
            ?: return null
        return raw.trim().takeIf { it.isNotEmpty() }
    }

    private val iosTools = setOf("ios_record", "ios_run_flow", "ios_screenshot", "ios_logs")
}
