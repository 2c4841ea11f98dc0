package app.review

import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse

/** The model provider the app's AI features talk to. */
interface AiClient {
    /** Whether a provider is set up and can be called. */
    fun status(): AiStatus

    /** Sends [request] for the named [feature] and returns the model's reply. */
    suspend fun chat(feature: String, request: ChatRequest): ChatResponse
}

/** The model provider's state: [available] is false when AI is off. */
data class AiStatus(
    val available: Boolean,
)
