/*
 * Forwards the event half of each emitted pair to the router and ignores the integer half.
 */
package app.review

import com.altatix.client.response.AgentEvent
import kotlinx.coroutines.flow.FlowCollector

class EventCollector(private val router: AgentEventRouter) : FlowCollector<Pair<Int, AgentEvent>> {
    override suspend fun emit(value: Pair<Int, AgentEvent>) {
        router.handleEvent(value.second)
    }
}
