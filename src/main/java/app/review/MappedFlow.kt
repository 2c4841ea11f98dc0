package app.review

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow of [PrVideoAgents.Session] values that collects [upstream] through a [MapCollector]
 * bound to the downstream collector, [agents] and the two keys.
 */
class MappedFlow(
    private val upstream: Flow<Any>,
    private val agents: PrVideoAgents,
    private val firstKey: String,
    private val secondKey: String,
) : Flow<PrVideoAgents.Session> {
    /**
     * Cold flow: each collect runs upstream again with a new MapCollector that wraps this
     * downstream collector.
     */
    override suspend fun collect(collector: FlowCollector<PrVideoAgents.Session>) {
        upstream.collect(MapCollector(collector, agents, firstKey, secondKey))
    }
}
