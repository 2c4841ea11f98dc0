// Stand-in for the coding-agent service, which works in the reviewed folder: each message runs the
// command REVIEW_AGENT_COMMAND names once, in a shell in that folder, with the prompt on standard
// input; each line it prints is one AgentEvent as JSON, and the turn ends when the command does.
// The prompt goes in whole, so the agent takes no words while its turn runs. With no command,
// sending fails.
package app.review.stubs

import app.review.AgentClient
import com.altatix.client.Json
import com.altatix.client.request.AgentSendRequest
import com.altatix.client.request.AgentSteerRequest
import com.altatix.client.response.AgentEvent
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

class CommandAgentClient(private val command: String?, private val folder: Path) : AgentClient {
    /** The turns sent and not yet streamed to their end, by turn id. */
    private val turns = ConcurrentHashMap<String, Turn>()

    private class Turn(val sessionId: String, val process: Process) {
        @Volatile
        var cancelled = false

        /** Ends the command with every process it started. */
        fun end() {
            process.descendants().forEach { it.destroy() }
            process.destroy()
        }
    }

    override suspend fun send(request: AgentSendRequest, source: String?): Pair<String, String> {
        val command = command ?: error("No coding agent is set: set REVIEW_AGENT_COMMAND to the command that stands for it.")
        val sessionId = request.sessionId ?: UUID.randomUUID().toString()
        val process = ProcessBuilder("sh", "-c", command).directory(folder.toFile()).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        // Written on its own thread, so a command that prints before it reads cannot block the sender.
        thread(isDaemon = true) { runCatching { process.outputStream.use { it.write(request.prompt.toByteArray()) } } }
        val turnId = UUID.randomUUID().toString()
        turns[turnId] = Turn(sessionId, process)
        return sessionId to turnId
    }

    override fun stream(sessionId: String, after: Int?): Flow<Pair<Int, AgentEvent>> = flow {
        val turn = turns[sessionId] ?: error("No agent turn $sessionId.")
        try {
            var number = 0
            turn.process.inputStream.bufferedReader().useLines { lines ->
                for (line in lines.filter { it.isNotBlank() }) {
                    val event = Json.mapper.readValue(line, AgentEvent::class.java)
                    number++
                    if (after == null || number > after) emit(number to event.copy(sessionId = event.sessionId.ifEmpty { turn.sessionId }))
                }
            }
            val exit = turn.process.waitFor()
            // A cancelled turn ends as cancelled, whatever its command's exit code.
            if (turn.cancelled) throw CancellationException("The agent turn was cancelled.")
            check(exit == 0) { "The coding agent `$command` ended with exit code $exit." }
        } finally {
            turn.end()
            turns.remove(sessionId)
        }
    }.flowOn(Dispatchers.IO)

    override suspend fun cancel(sessionId: String) {
        turns.values.filter { it.sessionId == sessionId }.forEach {
            it.cancelled = true
            it.end()
        }
    }

    override suspend fun steer(request: AgentSteerRequest) {
        error("The coding agent takes no words while its turn runs; send them when it ends.")
    }
}
