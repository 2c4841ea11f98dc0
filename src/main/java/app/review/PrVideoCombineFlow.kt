package app.review

import com.altatix.client.response.PrVideoResponse
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

// Builds the upstream flow: a single load when there is no session, otherwise a poll per state change.
private class PrVideoCombineFlow(
    private val agents: PrVideoAgents,
    private val ownerKey: String,
    private val repoKey: String,
) {
    suspend fun combine(collector: FlowCollector<PrVideoResponse?>, session: PrVideoAgents.Session?) {
        // Without a session there is nothing to poll, so the flow loads once from the store, emits
        // that result and completes.
        val flowUpstream = if (session == null) {
            flow {
                val result = agents.loadFromStore(ownerKey, repoKey)
                emit(result)
            }
        } else {
            flow {
                val stateFlow = session.stateFlow
                // The state value is ignored; each emitted state only triggers one generation run.
                stateFlow.collect { _ ->
                    val resp = agents.runGeneration(session)
                    emit(resp)
                    // The delay holds up collection of the next state.
                    delay(agents.pollDelayMs())
                }
            }
        }
        // Suspends until the chosen upstream completes.
        collector.emitAll(flowUpstream)
    }
}
