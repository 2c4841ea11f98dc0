/*
 * Checks that the recording cache refuses review ids and file names that are not one plain path
 * segment, both when saving and when listing. A name that only contains two dots, such as a..b, is
 * still stored as a regular file.
 */
package app.review

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class ReviewRecordingCacheTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `review and file names must be one plain path segment`() {
        val cache = ReviewRecordingCache(dir.resolve("cache"))
        // Each pair is a review and then a name. The pair goes into the assertion message, so a
        // failing case shows which one slipped through.
        for ((review, name) in listOf(".." to "x", "r" to "../x", "r" to "a/b", "r" to "a\\b", " " to "x", "r" to ".")) {
            assertThrows<IllegalArgumentException>("$review $name") { cache.saveBytes(review, name, byteArrayOf(1)) }
        }
        assertThrows<IllegalArgumentException> { cache.list("..") }
        cache.saveBytes("r", "a..b", byteArrayOf(1))
        assertEquals(listOf("cache/r/a..b"), Files.walk(dir).use { w -> w.filter(Files::isRegularFile).map { dir.relativize(it).toString() }.toList() })
    }
}
