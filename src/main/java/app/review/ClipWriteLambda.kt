package app.review

import com.altatix.bugreview.test.capture.ClipMeta
import com.altatix.bugreview.test.capture.TrimmedClip
import com.altatix.client.Json
import kotlinx.coroutines.CoroutineScope
import java.nio.file.Files
import java.nio.file.Path

/**
 * Saves the clip and its poster, when they are regular files, and a clip.json holding the
 * duration in seconds under the run's key.
 */
internal class ClipWriteLambda(
    private val clip: TrimmedClip,
    private val sink: ReviewRecordingCache,
    private val runId: String,
) {
    suspend fun invokeWith(scope: CoroutineScope): Path {
        // A missing clip or poster is skipped, but clip.json is always written.
        if (Files.isRegularFile(clip.clip)) {
            sink.saveFromPath(runId, "clip.mp4", clip.clip)
        }
        clip.poster?.takeIf(Files::isRegularFile)?.let {
            sink.saveFromPath(runId, "poster.png", it)
        }
        // Milliseconds become fractional seconds: 2500 ms gives 2.5.
        val meta = Json.mapper.writeValueAsBytes(ClipMeta(clip.durationMs / 1000.0))
        // The returned path is the clip.json entry.
        return sink.saveBytes(runId, "clip.json", meta)
    }
}
