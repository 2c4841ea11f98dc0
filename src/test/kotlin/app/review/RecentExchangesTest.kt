/*
 * Checks that RecentExchanges keeps only the latest capacity records, and that exchangeSince
 * returns the first kept one at or after a time, with the URL cut to its path.
 */
package app.review

import com.altatix.bugreview.test.evidence.SequenceEvidence.Exchange
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class RecentExchangesTest {
    @Test
    fun `the first request at or after a time is found by its path, among the latest few`() {
        // With capacity 3 the record at 50 is dropped. A text that is not a URI is kept as it is,
        // the query of a URL is dropped and an empty path becomes "/". Nothing is at or after 301,
        // so that gives null.
        val recent = RecentExchanges(capacity = 3)
        recent.record("GET", "https://app.test/old", 200, 50)
        recent.record("PUT", "not a uri", 500, 100)
        recent.record("GET", "https://app.test/api/items?page=2", 200, 200)
        recent.record("POST", "https://app.test", 201, 300)
        assertEquals(
            listOf(Exchange("PUT", "not a uri", 500), Exchange("GET", "/api/items", 200), Exchange("POST", "/", 201), null),
            listOf(0L, 101L, 201L, 301L).map(recent::exchangeSince),
        )
    }
}
