package app.review

import java.net.URI

/**
 * A request for [HttpClient]: [timeoutMillis] bounds the whole exchange, and redirects are
 * followed only when [followRedirects] is set. [requestId] names the request in the run's records.
 */
class HttpRequest(
    val method: String,
    val url: URI,
    val headers: List<Pair<String, String>>,
    val body: ByteArray?,
    val timeoutMillis: Long,
    val followRedirects: Boolean,
    val requestId: String,
)
