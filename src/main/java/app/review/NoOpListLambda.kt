package app.review

/** Always yields no list, whatever the range is. */
internal class NoOpListLambda {
    /**
     * Both ends are ignored, so every call returns null.
     */
    suspend fun invokeWith(base: String, head: String): List<FileDiff>? = null
}
