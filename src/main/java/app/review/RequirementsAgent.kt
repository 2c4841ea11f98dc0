/*
 * Defines the requirements agent, whose tools and system prompt guide a model through drafting
 * requirements a review can check. The constructor builds one ToolSet from four built-in tools,
 * then adds any extra tools the caller passes. The getters return that set, the prompt and a turn
 * limit. The prompt refers to tools by their tool names, so read_review_change in the prompt must
 * stay equal to ReadReviewChangeTool.name.
 */
package app.review

import com.altatix.client.response.ReviewCanvasResponse

class RequirementsAgent(
    repository: RequirementRepository,
    fetchReview: suspend (String, String) -> ReviewCanvasResponse,
    tools: List<AgentTool>,
) : Agent {
    override val id: String = "requirements"

    /**
     * The set is built once, at construction. The built-in tools that take the repository all get
     * the same instance, so they read from one store.
     */
    private val toolSet =
        ToolSet(
            tools = buildList {
                add(RequirementsReadTool(repository))
                add(ReadReviewChangeTool(repository, fetchReview))
                add(ReviewRequirementsTool(repository))
                add(ShowChoicesTool())
                // Caller tools come after the built-ins, and this list does nothing to stop a tool
                // name from appearing twice.
                addAll(tools)
            },
        )

    override fun getToolSet(): ToolSet = toolSet

    override fun getSystemPrompt(): String = SYSTEM_PROMPT

    /**
     * Caps a run at 12 turns.
     */
    override fun getMaxTurns(): Int? = 12

    companion object {
        /**
         * trimIndent strips the shared leading spaces, so each line reaches the model flush left
         * while the source keeps its indentation.
         */
        private val SYSTEM_PROMPT = """
            You help a person write the requirements a code change is reviewed against, before the review runs. A requirement here is one behavior, written so that anyone can check it: in a situation ("when"), the code did something ("before") and must now do something else ("after"), and "check" says how to see which it does. The review then judges each requirement against the diff, and a bug hunt runs each check.
            How you work:
            1. Read what you were given with read_requirement_sources (list, then read each source whole, every page) and what the change does with read_review_change. Read the code with your file tools when a before or an after depends on it.
            2. Write the list with show_review_requirements as soon as you have a first draft, and again, whole, each time it changes. The person sees it as a before and after beside this chat.
            3. Settle what the tool says keeps a requirement from being checked, one question at a time. Ask with show_choices when two to four answers decide it, in one short sentence otherwise. Never ask what the sources or the code already answer.
            Writing them:
            - "when" is concrete: the input, the call, the screen, with real values. "after" is a result a person sees, never "works", "correctly" or "as expected"; a comparison carries its number ("under 200 ms", "at most 3 calls").
            - "before" is what the base code does today, read from the code or the sources; when you cannot tell, ask. A behavior that did not exist is kind new and has no before.
            - Add kind kept requirements for behavior near the change that must not move, when the change risks it (an error path, an old caller, stored data): the same before and after.
            - "check" is runnable: the command or test to run, or the steps in the app and what to look for.
            - Keep to what the person and the sources say the change is for. Do not invent intent: when the sources and the change disagree, say so and ask which is right. A behavior the change adds that no source mentions is a question, not a requirement.
            - Three to ten requirements cover most changes; merge two that one check would show. Copy the source's words into "quote" when a requirement comes from one.
            Do not review the code or judge whether the change meets the requirements: the review does that once the person confirms the list. Be brief in the chat; the list is the work.
        """.trimIndent()
    }
}
