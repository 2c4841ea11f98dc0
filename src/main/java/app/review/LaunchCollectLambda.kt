package app.review

import com.altatix.bugreview.test.TestRun
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * Collects the run's state flow concurrently with the run; each emission refreshes the diff,
 * and a failing diff fetch does not stop the run. The collector is cancelled once the run ends.
 */
internal class LaunchCollectLambda(
    private val reviewService: ReviewTestService,
    private val run: TestRun,
    private val sessionId: String,
) {
    suspend fun invokeWith(scope: CoroutineScope) {
        // The collector is launched before runTest so that diffs refresh while the run is in
        // progress.
        val collector = scope.launch { StateFlowCollectLambda(run, reviewService).invokeWith(this) }
        try {
            reviewService.runTest(run, sessionId)
        } finally {
            // This sits in finally so the collector stops even when runTest throws or is
            // cancelled. Otherwise the launched child would keep the scope waiting.
            collector.cancel()
        }
    }

    private class StateFlowCollectLambda(private val run: TestRun, private val reviewService: ReviewTestService) {
        suspend fun invokeWith(scope: CoroutineScope) {
            run.versions.collect(object : FlowCollector<Long> {
                override suspend fun emit(value: Long) {
                    // Wait three seconds after each emission before fetching the diff.
                    delay(3_000)
                    runCatching {
                        reviewService.highlightSink.diffFiles(
                            run.request.base,
                            run.request.head,
                            run.state,
                            run.tracker.entries(),
                        )
                    }.onFailure {
                        // Cancellation is rethrown so that cancelling the collector still ends it.
                        // Other failures are dropped, and the next emission tries again.
                        if (it is CancellationException) throw it
                    }
                }
            })
        }
    }
}
