package app.review

import com.altatix.bugreview.test.TestRun
import com.altatix.client.request.AgentSendRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Run one review: send it the first command, then stream each command in turn
 * until the commands channel is closed.
 *
 * On each arc:
 * 1. stream the command and route the agent's events;
 * 2. collect the text of the arc as claims and hand them to the service;
 * 3. send the queued claim, if any, to the agent; its reply becomes the next
 *    command.
 */
internal class ReviewSession(
	private val firstTurn: String,
	private val run: TestRun,
	private val service: ReviewTestService,
	private val agentSessionId: String,
) {

	suspend fun runScope(scope: CoroutineScope) {
		// Unbounded, so sending a command never waits for capacity.
		val commands = Channel<String>(Channel.UNLIMITED).apply { send(firstTurn) }
		val processGate = Mutex()
		// Guarded by processGate. arcOpen = an arc is in progress.
		// Shared holders, as the worker's ReviewRunner holds the same ones.
		val arcOpen = AtomicBoolean(true)
		val workerDone = AtomicBoolean()
		val queuedClaims = AtomicReference<String?>()

		/** Send [claim] to the agent; its reply is queued as the next command. */
		suspend fun sendClaim(claim: String) {
			val nextTurn = service.agentClient.send(
				AgentSendRequest(agentSessionId, run.request.provider, claim),
			).second
			// Marked open before the reply is queued, so once the lock is released the closer sees
			// a pending arc and leaves the channel open.
			arcOpen.set(true)
			commands.send(nextTurn)
		}

		/** Collect this arc's claims and log any plan that lands in its text. */
		val claims = mutableListOf<String>()
		fun collect(text: String) {
			claims += text
			run.ingestPlan(text)?.let { run.tracker.add("info", service.describePlan(it)) }
		}

		val router = AgentEventRouter(
			run.tracker,
			onSay = { collect(it) },
			keyFor = service.screenshotKeyFor,
			iosKeySupplier = service.iosScreenshotKey,
		)
		var planWrittenSeen = run.toPlanResponse() != null

		val claimsJob = scope.async {
			val claim = async { reviewWorker(service, run) }
			ReviewRunner(claim, processGate, workerDone, run, arcOpen, commands, service, agentSessionId, queuedClaims).runReview(this)
		}

		// Whichever side first finds the worker done, no arc open and nothing queued closes the
		// channel. Here that is after the worker ends; otherwise the loop does it after its last
		// arc.
		scope.launch {
			claimsJob.join()
			processGate.withLock {
				workerDone.set(true)
				if (!arcOpen.get() && queuedClaims.get() == null) {
					commands.close()
				}
			}
		}

		for (command in commands) {
			run.setState("testing")
			service.agentClient.stream(command).collect { router.handleEvent(it.second) }
			// Snapshot, then clear, so the next arc's claims start empty.
			val arc = claims.toList()
			claims.clear()
			service.keepRequirementRuns(run, arc)

			// Only after the first arc, and only if a plan existed when the review started.
			if (planWrittenSeen) {
				val existingPlan = run.toPlanResponse()
				// A missing plan and a plan with no cases both count as not written.
				if (existingPlan?.cases?.isNotEmpty() != true) {
					run.tracker.add("info", "No QA plan was written.")
				}
			}
			planWrittenSeen = false

			processGate.withLock {
				arcOpen.set(false)
				val claim = queuedClaims.get()
				queuedClaims.set(null)
				// Send the queued claim, or close the commands once the worker is done and none are left.
				if (claim == null) {
					if (workerDone.get() && commands.isEmpty) {
						commands.close()
					} else if (!workerDone.get()) {
						run.setState("waiting")
						run.tracker.add("info", "Waiting for the review's claims.")
					}
				} else {
					// This runs under the lock, so the closer stays blocked through the agent call
					// until the reply is queued.
					sendClaim(claim)
				}
			}
		}
		claimsJob.cancel()
	}
}
