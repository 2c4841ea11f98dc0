package app.review

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/** The agent a coroutine works for, so tools can say who did a piece of work. */
class AgentContext(
    private val name: String,
) : AbstractCoroutineContextElement(AgentContext) {
    companion object Key : CoroutineContext.Key<AgentContext>

    /** The agent's name as the person sees it. */
    fun displayName(): String = name
}
