package app.review

import com.altatix.client.request.AgentSendRequest
import com.altatix.client.request.AgentSteerRequest
import com.altatix.client.response.AgentEvent
import kotlinx.coroutines.flow.Flow

/** The coding-agent service. */
interface AgentClient {
    /**
     * Sends a message, from [source]. Returns the id of the agent session, by which [cancel]
     * stops its turn, and the id whose events [stream] follows.
     */
    suspend fun send(request: AgentSendRequest, source: String? = null): Pair<String, String>

    /** The events of [sessionId], numbered, from after event [after] (from the start when null), until its turn ends. */
    fun stream(sessionId: String, after: Int? = null): Flow<Pair<Int, AgentEvent>>

    suspend fun cancel(sessionId: String)

    /** Hands words to the agent while its turn runs; fails when it cannot take them. */
    suspend fun steer(request: AgentSteerRequest)
}
