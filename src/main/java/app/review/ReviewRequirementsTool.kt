/*
 * Takes the model's JSON list of requirements for the review range that is currently open, checks
 * and normalizes it, and hands it to the repository in place of the stored list. The repository's
 * pending range must exist before the arguments are even read, so a call with no open range fails
 * no matter what it sends. Everything reported back comes from the repository's response rather
 * than from the input: the counts, the widget payload and the issues. The output text, preview and
 * hint all branch on whether that response holds any issues.
 */
package app.review

import com.altatix.client.response.ReviewRequirement
import com.altatix.client.response.WidgetResponse
import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Fills the Requirements step. Each requirement says what it is (changed / new / kept)
 * and what should be true at that moment before and after the change.
 */
class ReviewRequirementsTool(
    private val repository: RequirementRepository,
) : AgentTool {

    override val name = "show_review_requirements"
    override val title = "Writing the requirements"
    /**
     * The limit of 30 stated here is enforced by the size check in execute; keep the two numbers
     * equal when changing either.
     */
    override val description =
        "Put the review's requirements on the Requirements step, where the person sees " +
            "them as a before and after and confirms them. Give the whole list every time " +
            "(kept, changed and new ones). Each is one behavior: the situation (when), " +
            "what happens there before the change, what must happen after, and how to " +
            "check it. At most 30."

    /**
     * Only id, title, kind, when, after and check are marked required, so before and quote may be
     * absent. execute still fills a default for every field, so it does not depend on the schema
     * having been followed.
     */
    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addProperty(
            "requirements",
            JsonArraySchema.builder()
                .description("Every requirement, in the order a reviewer should check them.")
                .items(
                    JsonObjectSchema.builder()
                        .addStringProperty("id", "R1, R2, … in order.")
                        .addStringProperty("title", "What it is about, in 2 to 6 words.")
                        .addEnumProperty(
                            "kind",
                            ReviewRequirement.KINDS,
                            "changed: behavior that changes; new: behavior that did not " +
                                "exist; kept: behavior that must stay as it is.",
                        )
                        .addStringProperty(
                            "when",
                            "The situation, concrete: the input, the call or the screen, " +
                                "with real values (`a call through cursor-cli`).",
                        )
                        .addStringProperty(
                            "before",
                            "What happens there before the change, as the base code does " +
                                "it (`usage shows unpriced`). Empty for new. When getting " +
                                "there takes more than one step a person would notice, " +
                                "write the steps in order with → between them, two to " +
                                "four, each a few words (`a thread opens under the line " +
                                "→ the answer grows → the code is pushed off screen`); " +
                                "the page draws each as a box. One step needs no arrow.",
                        )
                        .addStringProperty(
                            "after",
                            "What must happen there after the change, as a result a " +
                                "person sees (`usage shows $0`). The same as before for " +
                                "kept. When getting there takes more than one step a " +
                                "person would notice, write the steps in order with → " +
                                "between them, two to four, each a few words (`a thread " +
                                "opens under the line → the answer grows → the code is " +
                                "pushed off screen`); the page draws each as a box. One " +
                                "step needs no arrow.",
                        )
                        .addStringProperty(
                            "check",
                            "How to see it: the command or test to run, or the steps in " +
                                "the app and what to look for.",
                        )
                        .addStringProperty(
                            "quote",
                            "The words of a source it comes from, copied, when it comes " +
                                "from one.",
                        )
                        .required("id", "title", "kind", "when", "after", "check")
                        .build(),
                )
                .build(),
        )
        .required("requirements")
        .build()

    /**
     * Fails with ToolFailure, which carries a message and a suggested next step, when no range is
     * open, the list is empty or the list has more than 30 items. Otherwise it returns text for
     * the model, a preview, a widget and a hint.
     */
    override suspend fun execute(args: JsonNode, ctx: ToolContext): ToolOutput {
        // The range is read first, so a well-formed list still fails while no Requirements step is
        // open.
        val (base, head) = repository.pendingRange()
            ?: throw ToolFailure(
                "The Requirements step is not open on a range.",
                "ask the person to open Review's requirements step.",
            )

        // A missing or non-array `requirements` becomes an empty list. Non-object elements are
        // dropped silently, so `[1, {…}]` yields one item.
        val items = args.get("requirements")
            ?.takeIf { it.isArray }?.filter { it.isObject } ?: emptyList()

        // This also catches input where every element was dropped by the filter above.
        if (items.isEmpty()) {
            throw ToolFailure(
                "The list is empty.",
                "give `requirements`, each with an id, a title, a kind, when, after and check.",
            )
        }
        // The count is taken after filtering, so 30 objects pass and 31 fail.
        if (items.size > 30) {
            throw ToolFailure(
                "${items.size} requirements are too many to review against.",
                "merge the ones that check the same behavior; at most 30.",
            )
        }

        // When an item has no id, it gets one from its position among the kept objects, so the
        // third object without an id becomes "R3". A kind of "New" becomes "new", and a missing
        // kind becomes "changed". The quote field stays null when absent, while every other text
        // field falls back to an empty string.
        val requirements = items.mapIndexed { i, item ->
            ReviewRequirement(
                item.text("id") ?: "R${i + 1}",
                item.text("title").orEmpty(),
                item.text("kind")?.lowercase() ?: "changed",
                item.text("when").orEmpty(),
                item.text("before").orEmpty(),
                item.text("after").orEmpty(),
                item.text("check").orEmpty(),
                item.text("quote"),
            )
        }

        // The response carries the issues that keep a requirement from being checked.
        val response = repository.replaceRequirements(base, head, requirements)

        // These issues come only from the repository. Nothing in this method checks the fields
        // itself beyond the defaults above.
        val issues = response.issues
        // Each issue becomes one line: requirement, field, then text. For example, "- R2 before:
        // …".
        val doneIssues = if (issues.isEmpty()) {
            "Every requirement can be checked."
        } else {
            "These keep a requirement from being checked:\n" +
                issues.joinToString("\n") { "- ${it.requirement} ${it.field}: ${it.text}" }
        }
        // The count is response.requirements.size, not items.size, so it reports what the
        // repository returned. With base abc and head def, the text reads "…12 requirements for
        // abc → def…".
        val done =
            "The person now sees ${response.requirements.size} requirements for $base → $head " +
                "on the Requirements step, as a before and after. $doneIssues"

        // For example, the preview reads "12 requirements, 2 to settle", or "12 requirements" when there
        // are no issues.
        return ToolOutput(
            text = done,
            preview = "${response.requirements.size} requirements" +
                if (issues.isEmpty()) "" else ", ${issues.size} to settle",
            widget = WidgetResponse(
                ToolWidgets.msgId(ctx),
                "review_requirements",
                "Requirements",
                mapOf(
                    "base" to base,
                    "head" to head,
                    "requirements" to response.requirements,
                    "issues" to issues,
                ),
            ),
            hint = if (issues.isEmpty()) {
                "say in one or two sentences what the list covers, and that they can " +
                    "confirm it and review the change against it."
            } else {
                "ask the person about the first issue only, in one short question " +
                    "(show_choices when a few answers decide it); write the whole list " +
                    "again once they answer."
            },
        )
    }
}
