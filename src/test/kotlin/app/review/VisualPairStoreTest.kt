/*
 * Tests VisualPairStore on a ReviewRecordingCache: savePair returns the recording's whole list, a
 * pair whose id is already saved replaces the old one and moves to the end, an unreadable or
 * missing pairs file loads as empty, and slugify makes lowercase hyphenated slugs.
 */
package app.review

import com.altatix.bugreview.test.capture.VisualPair
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class VisualPairStoreTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `pairs are kept in the folder's pairs file, a saved id replaced and moved last`() {
        val cache = ReviewRecordingCache(dir)
        val a = VisualPair("a", "Log in", "/login", afterFile = "a.png", width = 10, createdAt = 1)
        val b = VisualPair("b", "Cart", "/cart", "b0.png", "b1.png", 20, 30, 2, 2)
        VisualPairStore.savePair(cache, "r1", a)
        VisualPairStore.savePair(cache, "r1", b)
        val again = a.copy(label = "Log in again")
        // Saving id "a" again removes the first a, so the order becomes b, then the relabelled
        // copy.
        assertEquals(listOf(b, again), VisualPairStore.savePair(cache, "r1", again))
        assertEquals(listOf(b, again), VisualPairStore.loadPairs(cache, "r1"))
        cache.saveBytes("r2", "pairs.json", "{".toByteArray())
        assertEquals(emptyList<VisualPair>(), VisualPairStore.loadPairs(cache, "r2") + VisualPairStore.loadPairs(cache, "r3"))
        // A label with no letters or digits, such as "!!", gives "screen".
        assertEquals(listOf("log-in-sign-up", "screen"), listOf("Log In / Sign Up", "!!").map(VisualPairStore::slugify))
    }
}
