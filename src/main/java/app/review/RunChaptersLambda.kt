package app.review

import com.altatix.bugreview.test.RunChapters
import com.altatix.client.response.DraftLogLine
import kotlinx.coroutines.CoroutineScope
import java.nio.file.Path

/**
 * Hands the recorded run, its key, the cache and the log lines to RunChapters.
 */
internal class RunChaptersLambda(
    private val capturesDir: Path,
    private val startedAt: Long,
    private val runId: String,
    private val recordings: ReviewRecordingCache,
    private val logLines: List<DraftLogLine>,
) {
    /**
     * Passes the constructor fields to persistRun in declaration order. The scope argument is not
     * consulted.
     */
    suspend fun invokeWith(scope: CoroutineScope): RunChapters.Kept = RunChapters.persistRun(
        capturesDir,
        startedAt,
        runId,
        recordings,
        logLines,
    )
}
