/*
 * Takes an agent's list of requirements for a review range and saves it as a draft, unless the
 * person has already confirmed, skipped or written requirements for that range. execute resolves
 * the range and the open folder, then parses the arguments into ReviewRequirement values. It
 * compares what the repository holds with an in-memory map of what this tool last saved for the
 * same folder and range. After saving, it records a finished progress item and returns text that
 * lists any issues the repository reported. The map belongs to the instance, so a fresh instance
 * treats any stored non-empty list as the person's.
 */
package app.review

import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolEffect
import com.altatix.ai.agent.ToolResult
import com.altatix.client.response.ReviewRequirement
import com.altatix.notification.Link
import com.altatix.notification.Work
import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext

/**
 * Proposes the current change's requirements as a draft: the agent writes down what the diff
 * must do, and the person confirms them in Code Review.
 */
internal class RequirementsProposalTool(
    private val repository: RequirementRepository,
    private val targetResolver: ReviewTargetResolver,
    private val progress: ProjectContext,
    private val openFolder: () -> String?,
) : AgentTool {
    override val name = NAME
    override val title = TITLE
    override val description = DESCRIPTION
    /**
     * Built once, when the tool is constructed: base and head are optional strings, and
     * requirements is the only required property.
     */
    override val schema: JsonObjectSchema = buildSchema()
    override val effect = ToolEffect.ACT

    override suspend fun execute(call: ToolCall): ToolResult {
        val target = targetResolver.resolve(call.arguments)
        // Runs after target resolution, so an error from the resolver is raised before a missing
        // folder is reported.
        val folder = openFolder() ?: throw ReviewException("No folder is open in WTFCode.")
        val proposed = parseRequirements(call.arguments["requirements"])
        // An empty array gets past parseRequirements and is rejected here; a missing or non-array
        // argument fails inside parsing.
        if (proposed.isEmpty()) throw ReviewException("Give at least one requirement.")

        // Requirements the person confirmed, skipped or wrote are left alone; only this
        // tool's own last draft for the same folder and range may be replaced.
        val reviewKey = "$folder\u0000${target.base}\u0000${target.head}"
        // Storage is looked up by base and head only; the folder takes part only through
        // reviewKey.
        val existing = repository.loadRequirements(target.base, target.head)
        // Any other state, including none, falls through to the content check below.
        when (existing.state) {
            "confirmed" -> throw ReviewException(
                "The person has confirmed the requirements of ${target.said}; they stay as " +
                    "they are. review_status reads them.",
            )
            "skipped" -> throw ReviewException(
                "The person chose to review ${target.said} without requirements; that " +
                    "stays their choice.",
            )
        }
        // If nothing is stored, the draft is written. If something is stored and the map holds an
        // equal list from this tool, it is replaced. If the map has no entry, null never equals
        // the list, so the call is refused.
        if (existing.requirements.isNotEmpty() && existing.requirements != sentRequirements[reviewKey]) {
            throw ReviewException(
                "The person has written requirements for ${target.said}; they are not " +
                    "replaced. review_status reads them.",
            )
        }

        // The map keeps the list from the response, not the proposed one, so the next comparison
        // uses what the repository handed back.
        val response = repository.replaceRequirements(target.base, target.head, proposed)
        // Remember what was saved, so the next call can tell its own draft from the person's.
        sentRequirements[reviewKey] = response.requirements

        // Falls back to a generic name when the coroutine context carries no AgentContext.
        val who = coroutineContext[AgentContext]?.displayName() ?: "A coding agent"
        // For example, 1 gives "1 requirement" and 3 gives "3 requirements".
        val count = TextFormat.pluralize(response.requirements.size, "requirement")
        // The work item is begun and finished in one expression, so it never shows as still in
        // progress.
        progress.begin(
            Work(
                kind = "agent-requirements",
                title = "Requirements draft from $who",
                detail = folder,
                link = Link.forRange(target.base, target.head),
                resolves = true,
            ),
        ).finish("$count for ${target.base} → ${target.head}. Confirm them in Code Review, or change them first.")

        return ToolResult.of(
            buildString {
                append("Proposed $count for ${target.said}, kept as a draft. The person confirms them in Code Review; until then the review does not judge the change against them.\n")
                // With no issues the reply adds one line. Otherwise each issue becomes a "-
                // requirement field: text" line, followed by a note to resend the whole list.
                if (response.issues.isEmpty()) {
                    append("Each can be checked as written.\n")
                } else {
                    append("\nThese can't be checked as written yet:\n")
                    for (issue in response.issues) append("- ${issue.requirement} ${issue.field}: ${issue.text}\n")
                    append("\nNext: fix them and call propose_requirements again with the whole list; it replaces your draft until the person changes it.")
                }
            },
        )
    }

    /**
     * Per folder and range, in memory: the requirements this tool last saved, so [execute] can
     * tell its own draft from requirements the person wrote.
     */
    private val sentRequirements =
        ConcurrentHashMap<String, List<ReviewRequirement>>()

    /**
     * A null node (argument absent) or a non-array is rejected. An empty array yields an empty
     * list, which execute then refuses.
     */
    private fun parseRequirements(node: JsonNode?): List<ReviewRequirement> {
        if (node == null || !node.isArray) {
            throw ReviewException("requirements must be a list of objects.")
        }
        return node.mapIndexed { index, entry -> parseRequirement(index, entry) }
    }

    /**
     * Ids come from position, so the third entry always becomes "R3". Where stringArg gives null,
     * text fields become empty and kind becomes "changed".
     */
    private fun parseRequirement(index: Int, node: JsonNode): ReviewRequirement {
        if (!node.isObject) throw ReviewException("Requirement ${index + 1} is not an object.")
        return ReviewRequirement(
            id = "R${index + 1}",
            title = node.stringArg("title").orEmpty(),
            kind = node.stringArg("kind") ?: "changed",
            `when` = node.stringArg("when").orEmpty(),
            before = node.stringArg("before").orEmpty(),
            after = node.stringArg("after").orEmpty(),
            check = node.stringArg("check").orEmpty(),
        )
    }

    companion object {
        private const val NAME = "propose_requirements"
        private const val TITLE = "Proposing the change's requirements"

        private val DESCRIPTION =
            """
            Say what your change must do, as requirements WTFCode's Code Review judges the diff against. Each is one behavior: when (the situation, concrete), before (what the code did; empty for a new behavior), after (what it must do now, as a result a person can see) and check (a command, a test, or steps and what to look for). They are kept as a draft: the person confirms them in WTFCode; you cannot. Vague words ("it works", "faster") are flagged in the answer: fix them and call again with the whole list.
            """.trimIndent()

        /**
         * Each item requires title, kind, when, after and check. Before may be left out, which
         * matches the empty default in parseRequirement. Kind is limited to
         * ReviewRequirement.KINDS.
         */
        private fun buildSchema(): JsonObjectSchema =
            JsonObjectSchema.builder()
                .addStringProperty("base", "The older revision, as Code Review names it. Leave out for the range open in Code Review.")
                .addStringProperty("head", "The newer revision, or WORKTREE for the files on disk. Leave out with base.")
                .addProperty(
                    "requirements",
                    JsonArraySchema.builder()
                        .items(
                            JsonObjectSchema.builder()
                                .addStringProperty("title", "What it is about, in a few words.")
                                .addEnumProperty("kind", ReviewRequirement.KINDS, "changed (before and after differ), new (no before) or kept (must not move).")
                                .addStringProperty("when", "The situation or input, concrete.")
                                .addStringProperty("before", "What the code did there before the change. Empty for a new requirement.")
                                .addStringProperty("after", "What must happen there now, as a result a person can see.")
                                .addStringProperty("check", "How to see it: a command, a test, or steps in the app and what to look for.")
                                .required("title", "kind", "when", "after", "check")
                                .build(),
                        )
                        .description("The whole list, in order. At most 30.")
                        .build(),
                )
                .required("requirements")
                .build()
    }
}
