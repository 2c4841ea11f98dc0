package app.review

/** A review request that can't be answered as asked; its message says why. */
class ReviewException(message: String) : RuntimeException(message)

/** A tool call that failed: [what] went wrong and what to do [next]. */
class ToolFailure(val what: String, val next: String) : RuntimeException("$what Next: $next")
