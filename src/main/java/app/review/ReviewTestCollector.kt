package app.review

import com.altatix.bugreview.test.TestRun
import com.altatix.client.response.ReviewTestResponse
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/**
 * Turn a stream of [TestRun]s into one [ReviewTestResponse] per emission.
 *
 * Each response carries the log lines appended since the last one forwarded,
 * and is followed by a wait of [ReviewTestService.pollDelay]. A run that is not
 * the same reference as [lastRun] resets the log cursor to the start.
 */
internal class ReviewTestCollector(
	private val collector: FlowCollector<ReviewTestResponse>,
	private val service: ReviewTestService
) : FlowCollector<TestRun?> {
	private var lastRun: TestRun? = null
	private var seq = 0

	override suspend fun emit(value: TestRun?) {
		when (value) {
			null -> {
				// No run: forget the last one and emit an empty response.
				lastRun = null
				collector.emit(ReviewTestResponse())
			}

			else -> {
				// This checks identity, not equality, so an equal but distinct run restarts from
				// the start of its log.
				val fresh = value !== lastRun
				val events = value.tracker.linesFrom(if (fresh) 0 else seq)
				lastRun = value
				// With no new lines the cursor stays put, or is 0 for a fresh run. Lines ending at
				// seq 10 move it to 10.
				seq = events.lastOrNull()?.seq ?: if (fresh) 0 else seq
				collector.emit(value.toResponse(events, done = fresh))
				// Only a non-null run waits before the next poll.
				delay(service.pollDelay)
			}
		}
	}
}
