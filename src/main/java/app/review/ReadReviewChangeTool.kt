/*
 * Gives the agent a read-only view of the change under review. execute takes the base and head of
 * the range the repository has pending, fetches that review through the injected fetchReview, and
 * turns it into text. ReviewSummary.describe renders that text as a numbered outline of stories,
 * their changes and each change's hunks. execute wraps the outline as change content and puts a
 * short count of stories and files in the preview.
 */
package app.review

import com.altatix.client.response.ReviewCanvasResponse

import dev.langchain4j.model.chat.request.json.JsonObjectSchema

import tools.jackson.databind.JsonNode

class ReadReviewChangeTool(
    private val repository: RequirementRepository,
    private val fetchReview: suspend (String, String) -> ReviewCanvasResponse,
) : AgentTool {
    override val name: String = "read_review_change"

    override val title: String = "Reading the change"

    override val description: String =
        "Read what the change under review does: its stories, the changes in each," +
            " the functions they change and what changed in them. Use it to see which" +
            " behaviors a requirement is about, and to find the code to read for its" +
            " before and after."

    /**
     * The schema has no properties, so the tool takes no arguments; execute ignores arguments and
     * reads its range from the repository.
     */
    override val schema: JsonObjectSchema = JsonObjectSchema.builder().build()

    override suspend fun execute(arguments: JsonNode, context: ToolContext): ToolOutput {
        // Without a pending range there is nothing to fetch, so the call fails with ToolFailure
        // before fetchReview runs.
        val (base, head) =
            repository.pendingRange()
                ?: throw ToolFailure(
                    "The Requirements step is not open on a range.",
                    "ask the person to open Review's requirements step.",
                )
        val review = fetchReview(base, head)
        return ToolOutput(
            text =
                ContentWrapper.wrap(ReviewSummary.describe(review), fileType = "change"),
            preview =
                "${review.stories.size} stories, ${review.stats.files} files",
        )
    }

    companion object ReviewSummary {
        fun describe(review: ReviewCanvasResponse): String {
            val text = StringBuilder()
            text.appendLine(
                "Range: ${review.base} → ${review.head}. ${review.stats.files} files, " +
                    "+${review.stats.added} −${review.stats.removed}.",
            )
            // Stories and changes are numbered from 1, so the second change of the first story
            // prints as 1.2.
            review.stories.forEachIndexed { si, story ->
                text.appendLine().appendLine("${si + 1}. ${story.title}")
                story.changes.forEachIndexed { ci, change ->
                    text.appendLine(
                        "  ${si + 1}.${ci + 1} ${change.title} (${change.area}): ${change.why}",
                    )
                    for (hunk in change.hunks) {
                        // Uses the head range and falls back to base when head is null; a head
                        // range of 10 to 24 gives ":10-24", and with neither range the suffix is
                        // empty.
                        val lines =
                            (hunk.head ?: hunk.base)?.let { ":${it.start}-${it.end}" }.orEmpty()
                        val name = hunk.name ?: "whole file"
                        text.appendLine(
                            "    - $name in ${hunk.file}$lines, ${hunk.status}" +
                                (if (hunk.what.isBlank()) "" else ": ${hunk.what}"),
                        )
                    }
                    if (change.tests.isNotEmpty())
                        text.appendLine("    tests changed with it: ${change.tests.joinToString { it.path }}")
                    if (change.untested)
                        text.appendLine("    its behavior changed and no test did")
                }
            }
            if (review.rest.isNotEmpty())
                text.appendLine()
                    .appendLine("Also changed, nothing that runs: ${review.rest.joinToString { it.path }}")
            // The trim drops the final newline that appendLine leaves.
            return text.toString().trim()
        }
    }
}
