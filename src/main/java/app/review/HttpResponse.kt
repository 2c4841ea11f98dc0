package app.review

/**
 * The answer to an [HttpRequest]: its status, headers and body. The body is cut at the client's
 * limit: [isComplete] tells whether [bytes] holds all [totalSize] bytes of it.
 */
class HttpResponse(
    private val status: Int,
    private val headers: List<Pair<String, String>>,
    private val bytes: ByteArray,
    val isComplete: Boolean,
    private val totalSize: Long,
    private val durationMillis: Long,
) {
    fun status(): Int = status

    fun headers(): List<Pair<String, String>> = headers

    fun bytes(): ByteArray = bytes

    fun totalSize(): Long = totalSize

    fun durationMillis(): Long = durationMillis
}
