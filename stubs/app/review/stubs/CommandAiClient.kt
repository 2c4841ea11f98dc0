// Stand-in for the model provider: runs the command REVIEW_AI_COMMAND names with the request's
// messages on standard input and takes what it prints as the model's reply. With no command,
// AI is off.
package app.review.stubs

import app.review.AiClient
import app.review.AiStatus
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

class CommandAiClient(private val command: String?) : AiClient {
    override fun status(): AiStatus = AiStatus(available = command != null)

    override suspend fun chat(feature: String, request: ChatRequest): ChatResponse {
        val input = request.messages().joinToString("\n\n") { message ->
            when (message) {
                is SystemMessage -> "system: " + message.text()
                is UserMessage -> "user: " + message.singleText()
                is AiMessage -> "assistant: " + message.text()
                else -> message.toString()
            }
        }
        val reply = runInterruptible(Dispatchers.IO) { runCommand(command ?: error("AI is off."), input) }
        return ChatResponse.builder().aiMessage(AiMessage.from(reply)).build()
    }
}

/** Runs [command] in a shell with [input] on its standard input; what it prints, or a failure. */
internal fun runCommand(command: String, input: String): String {
    val process = ProcessBuilder("sh", "-c", command).redirectError(ProcessBuilder.Redirect.DISCARD).start()
    process.outputStream.bufferedWriter().use { it.write(input) }
    val output = process.inputStream.bufferedReader().readText()
    val exit = process.waitFor()
    check(exit == 0) { "`$command` ended with exit code $exit." }
    return output
}
