package app.review

import kotlin.coroutines.cancellation.CancellationException

/** An AI call that could not be made or failed: [code] says which, [message] what to do. */
class AiException(
    val code: String,
    override val message: String,
) : RuntimeException(message)

/**
 * Runs a call to the model provider. A failure other than cancellation comes out as an
 * [AiException], so every AI feature reports it the same way.
 */
suspend fun <T> runAiCall(block: suspend () -> T): T =
    try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: AiException) {
        throw e
    } catch (e: Exception) {
        throw AiException("AI_FAILED", "The AI call failed: ${e.message ?: e.javaClass.simpleName}")
    }
