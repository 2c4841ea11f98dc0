/*
 * Sends an HttpRequest through one of two JDK HTTP/1.1 clients, picked by whether redirects are
 * followed, and turns the answer into an HttpResponse whose body holds at most maxBytes. The
 * request's timeout bounds each JDK exchange and also an outer coroutine timeout around sending
 * and reading the whole body. When the outer timeout runs out, send throws HttpTimeoutException.
 * The body is read on the IO dispatcher. The first maxBytes are kept and the rest is drained only
 * to count the full size.
 */
package app.review

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.future.await
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull
import java.io.OutputStream
import java.net.http.HttpClient.Redirect
import java.net.http.HttpClient.Version
import java.net.http.HttpRequest.BodyPublishers
import java.net.http.HttpResponse.BodyHandlers
import java.net.http.HttpTimeoutException
import java.time.Duration

/**
 * Sends [HttpRequest]s with the JDK's HTTP client and keeps at most [maxBytes] of each answer's
 * body; the rest is counted, not kept.
 */
class HttpClient(private val maxBytes: Int = DEFAULT_MAX_BYTES) {
    /**
     * A JDK client's redirect policy is fixed when it is built, so both clients are built once and
     * reused, and send picks one per request.
     */
    private val following = client(Redirect.NORMAL)
    private val notFollowing = client(Redirect.NEVER)

    suspend fun send(request: HttpRequest): HttpResponse {
        // The duration starts here, so it covers connecting, waiting and draining the whole body,
        // not just the arrival of headers.
        val started = System.nanoTime()
        val builder =
            java.net.http.HttpRequest.newBuilder(request.url)
                .timeout(Duration.ofMillis(request.timeoutMillis))
                .method(request.method, request.body?.let(BodyPublishers::ofByteArray) ?: BodyPublishers.noBody())
        // builder.header adds rather than replaces, so a name that appears in several pairs is
        // sent once for each pair.
        for ((name, value) in request.headers) builder.header(name, value)
        val client = if (request.followRedirects) following else notFollowing
        // The timeout covers the body too, and ends as an ordinary failure rather than a cancellation.
        return withTimeoutOrNull(request.timeoutMillis) {
            // With an input-stream handler the future completes once headers arrive, so the body
            // is still read below, inside the same timeout.
            val answer = client.sendAsync(builder.build(), BodyHandlers.ofInputStream()).await()
            val (bytes, total) =
                runInterruptible(Dispatchers.IO) {
                    answer.body().use { stream ->
                        val kept = stream.readNBytes(maxBytes)
                        // Example: with maxBytes 65536 and a 100000-byte body, kept is 65536 and
                        // transferTo drains 34464, so total is 100000 and isComplete is false.
                        kept to kept.size + stream.transferTo(OutputStream.nullOutputStream())
                    }
                }
            // Each header value becomes its own pair, so a header with two values yields two pairs
            // with the same name.
            HttpResponse(
                status = answer.statusCode(),
                headers = answer.headers().map().flatMap { (name, values) -> values.map { name to it } },
                bytes = bytes,
                isComplete = bytes.size.toLong() == total,
                totalSize = total,
                durationMillis = (System.nanoTime() - started) / 1_000_000,
            )
        } ?: throw HttpTimeoutException("no complete answer within ${request.timeoutMillis} ms")
    }

    private fun client(redirect: Redirect): java.net.http.HttpClient =
        java.net.http.HttpClient.newBuilder()
            .version(Version.HTTP_1_1)
            .followRedirects(redirect)
            .build()

    companion object {
        // 64 KiB, that is 65536 bytes kept per answer by default.
        const val DEFAULT_MAX_BYTES = 64 * 1024
    }
}
