/*
 * Keeps a bounded log of HTTP exchanges, each reduced to method, path and status plus a timestamp.
 * Both methods lock the instance, and the oldest entries drop once capacity is exceeded.
 */
package app.review

import com.altatix.bugreview.test.evidence.SequenceEvidence.Exchange
import java.net.URI
import java.net.URISyntaxException
import kotlin.collections.ArrayDeque

internal class RecentExchanges(private val capacity: Int = 200) {
    private val entries = ArrayDeque<Entry>()

    @Synchronized
    fun record(
        method: String,
        url: String,
        status: Int,
        timestamp: Long = System.currentTimeMillis(),
    ) {
        val path = try {
            // Query and host are dropped. A missing or empty path becomes "/", and an unparsable
            // URL is stored whole.
            URI(url).rawPath?.takeIf { it.isNotEmpty() } ?: "/"
        } catch (e: URISyntaxException) {
            url
        }
        entries.addLast(Entry(Exchange(method, path, status), timestamp))
        while (entries.size > capacity) entries.removeFirst()
    }

    @Synchronized
    fun exchangeSince(since: Long): Exchange? =
        entries.firstOrNull { it.timestamp >= since }?.exchange

    private class Entry(val exchange: Exchange, val timestamp: Long)
}
