package app.review

import kotlinx.coroutines.flow.FlowCollector

// Emits the map's value for the session key.
private class MapValueCollector<T>(
    private val collector: FlowCollector<T?>,
    private val agents: PrVideoAgents,
    private val ownerKey: String,
    private val repoKey: String,
) : FlowCollector<Map<String, T?>> {
    override suspend fun emit(value: Map<String, T?>) {
        // A missing key emits null, the same as a key stored with null.
        val key = agents.sessionKey(ownerKey, repoKey)
        collector.emit(value[key])
    }
}
