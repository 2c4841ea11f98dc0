package app.review

import com.altatix.client.response.AgentEvent
import kotlin.Pair
import kotlinx.coroutines.flow.FlowCollector

// Forwards agent events to the router.
private class AgentEventCollector(
    private val router: AgentEventRouter,
) : FlowCollector<Pair<Int, AgentEvent>> {
    override suspend fun emit(value: Pair<Int, AgentEvent>) {
        // The Int in the pair is dropped; only the event is forwarded.
        router.handleEvent(value.second)
    }
}
