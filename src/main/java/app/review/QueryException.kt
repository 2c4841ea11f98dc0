package app.review

/** A database read that can't be run as asked; the message says why. */
class QueryException(override val message: String) : RuntimeException(message)
