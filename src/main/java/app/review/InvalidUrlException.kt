package app.review

/** An address a tool may not send to; the message says why. */
class InvalidUrlException(override val message: String) : RuntimeException(message)
