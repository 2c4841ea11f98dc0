/*
 * Lists and reads the requirement sources stored for the range that the repository reports as
 * pending. execute first needs repository.pendingRange(). With no source argument it lists that
 * range's sources. With a source id it finds that source, reads its text, splits it into pages
 * with split, and returns one page wrapped by ContentWrapper plus a hint about the next page. Each
 * miss is thrown as a ToolFailure carrying a message and a suggested next step.
 */
package app.review

import com.altatix.bugreview.requirement.StoredSource
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Read the sources the Requirements step collected for this review.
 */
class RequirementsReadTool(
    private val repository: RequirementRepository,
) : AgentTool {

    override val name: String = "read_requirement_sources"
    override val title: String = "Reading the sources"

    override val description: String =
        "Read what this review's requirements are written from: a PRD or spec of the " +
            "folder, words the person pasted, the pull request's description, or the " +
            "prompts of the AI session that made the change. Call it with no source to " +
            "list them, then with a source's id to read it; a long one comes in pages."

    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("source", "A source's id, as the list gives it. Leave out to list them.")
        .addIntegerProperty("page", "The page to read, from 1. Leave out for the first.")
        .build()

    override suspend fun execute(args: JsonNode, ctx: ToolContext): ToolOutput {
        val (base, head) = repository.pendingRange()
            ?: throw ToolFailure(
                "The Requirements step is not open on a range.",
                "ask the person to open Review's requirements step.",
            )
        // Sources are loaded afresh on every call, so the list and the read always come from the
        // same pending range.
        val sources = repository.loadSources(base, head)

        val asked = args.stringArg("source")
        if (asked == null) {
            if (sources.isEmpty()) return ToolOutput(
                text = "No source was added for $base → $head. Ask the person what the " +
                    "change must do, or to add a PRD, the pull request's description or " +
                    "the AI session it was made in.",
                preview = "no sources",
            )
            val list = sources.joinToString("\n") { describe(it) }
            return ToolOutput(
                text = "The sources of $base → $head:\n$list\nRead one with source=<id>.",
                preview = "${sources.size} sources",
            )
        }

        // Ids match exactly as given, with no trimming, so the caller must pass an id exactly as
        // the list prints it.
        val source = sources.firstOrNull { it.id == asked }
            ?: throw ToolFailure(
                "There is no source `$asked`.",
                "call read_requirement_sources with no source to list them.",
            )
        val text = repository.readSourceText(source)
            ?: throw ToolFailure(
                "`${source.title}` is not a text file.",
                "read it with your file tools (a PDF or a Word file), or ask the person for its words.",
            )
        val pages = split(text)
        // split always returns at least one page, so this range is never empty: with 3 pages,
        // page=5 becomes 3 and page=0 becomes 1.
        val page = (args.intArg("page") ?: 1).coerceIn(1, pages.size)
        val more = if (page < pages.size)
            "\nThis is page $page of ${pages.size}: read page ${page + 1} with page=${page + 1}."
        else if (pages.size > 1) "\nThis is the last page, ${pages.size} of ${pages.size}."
        else ""

        return ToolOutput(
            text = source.kind + " · " + source.title + "\n" +
                ContentWrapper.wrap(pages[page - 1], "requirement-source") + more,
            preview = if (pages.size == 1) source.title else "${source.title}, page $page of ${pages.size}",
        )
    }

    /**
     * Each source becomes one list line, and the file and ref parts appear only when those fields
     * are non-null.
     */
    private fun describe(source: StoredSource): String =
        "- ${source.id} · ${source.kind} · ${source.title}" +
            (source.file?.let { " (file `$it`)" } ?: "") +
            (source.ref?.let { " (#$it)" } ?: "")

    companion object {
        /** Longest page, in characters, unless one paragraph alone is longer. */
        private const val PAGE_CHARS: Int = 12_000

        /** Splits text into pages at blank lines; always at least one page. */
        fun split(content: String): List<String> {
            val pages = mutableListOf<String>()
            val page = StringBuilder()
            // Blocks are separated by blank lines, including lines holding only whitespace, and
            // are rejoined with exactly "\n\n", so whatever whitespace those lines held is
            // dropped.
            for (block in content.split(Regex("\n\\s*\n"))) {
                // The +2 counts the separator that will join the block. A page of 11,000
                // characters plus a 1,500-character block gives 12,502, which is over 12,000, so
                // the page is flushed first. Because an empty page is never flushed, a single
                // block longer than PAGE_CHARS still becomes a page of its own.
                if (page.isNotEmpty() && page.length + block.length + 2 > PAGE_CHARS) {
                    pages.add(page.toString()); page.clear()
                }
                if (page.isNotEmpty()) page.append("\n\n")
                page.append(block)
            }
            // For empty content, split yields one empty block, so this adds a single empty page
            // rather than returning none.
            if (page.isNotEmpty() || pages.isEmpty()) pages.add(page.toString())
            return pages
        }
    }
}
