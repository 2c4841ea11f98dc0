package app.review

/**
 * A failure carrying a code and a message.
 */
class CodedException(
    val code: Int,
    override val message: String,
) : RuntimeException(message)
