package app.review

/** Always yields no list, whatever the two strings are. */
internal class NoOpListLambda {
    /**
     * Both strings are ignored, so every call returns null.
     */
    suspend fun invokeWith(first: String, second: String): List<FileDiff>? = null
}
