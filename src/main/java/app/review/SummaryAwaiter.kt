/*
 * Produces the summary as the prompt the service builds from the run.
 */
package app.review

import com.altatix.bugreview.test.TestRun
import kotlinx.coroutines.CoroutineScope

class SummaryAwaiter(private val service: ReviewTestService, private val run: TestRun) {
    suspend fun awaitSummary(scope: CoroutineScope): String = service.buildPrompt(run)
}
