package app.review

/** A review engine that could not answer for a range; the message says why. */
class AnalysisException(message: String) : Exception(message)
