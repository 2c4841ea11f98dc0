/*
 * Checks the agent's arguments for one question and two to four distinct answers, then returns
 * output whose widget, tied to the context's message id, shows them as buttons beside the chat,
 * and whose hint tells the agent to wait. Bad arguments throw ToolFailure with what went wrong and
 * what to give next.
 */
package app.review

import com.altatix.client.response.WidgetResponse
import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonStringSchema
import tools.jackson.databind.JsonNode

/**
 * Puts one question with two to four answers in front of the person, as buttons beside the chat.
 * The answer they pick comes back as their next message.
 */
class ShowChoicesTool : AgentTool {
    override val name = "show_choices"
    override val title = "Asking the person"
    override val description =
        "Ask the person one short question that two to four answers decide, shown as buttons " +
            "beside this chat. Their pick comes back as their next message; ask nothing else " +
            "until then."

    /**
     * The schema only requires both fields; the two-to-four count and distinctness are enforced in
     * execute.
     */
    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("question", "The question, in one short sentence.")
        .addProperty(
            "choices",
            JsonArraySchema.builder()
                .description("Two to four answers, each a few words.")
                .items(JsonStringSchema())
                .build(),
        )
        .required("question", "choices")
        .build()

    override suspend fun execute(args: JsonNode, ctx: ToolContext): ToolOutput {
        val question = args.text("question")
            ?: throw ToolFailure("The question is empty.", "give `question`, one short sentence.")
        // Non-string and blank entries are dropped, the rest trimmed and deduplicated
        // case-sensitively; a missing or non-array field gives an empty list. E.g. ["Yes", " yes
        // ", "Yes", 3] becomes ["Yes", "yes"].
        val choices = args.get("choices")?.takeIf { it.isArray }
            ?.mapNotNull { choice -> choice.takeIf { it.isString }?.asString()?.trim()?.takeIf { it.isNotEmpty() } }
            ?.distinct()
            .orEmpty()
        // The count is taken after cleanup, so ["A", "A", " "] counts as 1 and fails.
        if (choices.size !in 2..4) {
            throw ToolFailure(
                "A question takes two to four answers; ${choices.size} were given.",
                "give `choices` with two to four different answers, or ask in one short sentence in the chat.",
            )
        }

        // The model reads the answers joined by " / "; the widget carries the question and the
        // cleaned answers.
        return ToolOutput(
            text = "The person sees the question with its ${choices.size} answers: " +
                choices.joinToString(" / ") + ". Their pick comes as their next message.",
            preview = question,
            widget = WidgetResponse(
                ToolWidgets.msgId(ctx),
                "choices",
                "Question",
                mapOf(
                    "question" to question,
                    "choices" to choices,
                ),
            ),
            hint = "stop here and wait for the person's answer.",
        )
    }
}
