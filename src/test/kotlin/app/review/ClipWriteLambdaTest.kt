/*
 * Runs ClipWriteLambda against a temporary ReviewRecordingCache and checks that a trimmed clip is
 * stored as clip.mp4, beside a clip.json holding its length in seconds.
 */
package app.review

import com.altatix.bugreview.test.capture.ClipMeta
import com.altatix.bugreview.test.capture.TrimmedClip
import com.altatix.client.Json
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class ClipWriteLambdaTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `the clip and its length in seconds are stored, a missing poster is skipped`() = runBlocking {
        val cache = ReviewRecordingCache(dir.resolve("cache"))
        // The poster file none.png is never created. The length of 2_500 ms should come back as
        // 2.5 s.
        val clip = TrimmedClip(Files.writeString(dir.resolve("c.mp4"), "MP4"), dir.resolve("none.png"), 2_500)
        val meta = ClipWriteLambda(clip, cache, "r1").invokeWith(this)
        // Only two entries: the missing poster leaves no file behind.
        assertEquals(listOf("clip.json", "clip.mp4"), cache.list("r1").map { it.fileName.toString() })
        assertEquals(ClipMeta(2.5), Json.mapper.readValue(meta.toFile(), ClipMeta::class.java))
    }
}
