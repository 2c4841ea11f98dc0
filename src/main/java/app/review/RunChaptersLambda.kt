package app.review

import com.altatix.bugreview.test.RunChapters
import com.altatix.client.response.DraftLogLine
import kotlinx.coroutines.CoroutineScope
import java.nio.file.Path

/**
 * Hands the recorded run, its key, the cache and the log lines to RunChapters.
 */
internal class RunChaptersLambda(
    private val path: Path,
    private val timeMs: Long,
    private val runId: String,
    private val sink: ReviewRecordingCache,
    private val logLines: List<DraftLogLine>,
) {
    /**
     * Passes the constructor fields to persistRun in declaration order. The scope argument is not
     * consulted.
     */
    suspend fun invokeWith(scope: CoroutineScope): RunChapters.Kept = RunChapters.persistRun(
        path,
        timeMs,
        runId,
        sink,
        logLines,
    )
}
