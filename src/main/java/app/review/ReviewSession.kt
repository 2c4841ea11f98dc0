package app.review

import com.altatix.bugreview.test.TestRun
import com.altatix.client.request.AgentSendRequest
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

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
	private val sentName: String,
	private val run: TestRun,
	private val service: ReviewTestService,
	private val reviewName: String,
) {

	suspend fun runScope(scope: CoroutineScope) {
		// Unbounded, so sending a command never waits for capacity.
		val commands = Channel<String>(Channel.UNLIMITED).apply { send(sentName) }
		val processGate = Mutex()
		// Guarded by processGate. arcOpen = an arc is in progress.
		// Refs, as the worker's ReviewRunner holds the same ones.
		val arcOpen = Ref.BooleanRef().apply { element = true }
		val commandsClosed = Ref.BooleanRef()
		val queuedCommand = Ref.ObjectRef<String?>()

		/** Send [claim] to the agent; its reply is queued as the next command. */
		suspend fun sendClaim(claim: String) {
			val reason = service.agentClient.send(
				AgentSendRequest(reviewName, run.request.provider, claim),
			).second
			// Marked open before the reply is queued, so once the lock is released the closer sees
			// a pending arc and leaves the channel open.
			arcOpen.element = true
			commands.send(reason)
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
			keyFor = service.commandSource,
			iosKeySupplier = service.commandSink,
		)
		var planWrittenSeen = run.toPlanResponse() != null

		val committer = scope.async {
			val claim = async { reviewWorker(service, run) }
			ReviewRunner(claim, processGate, commandsClosed, run, arcOpen, commands, service, reviewName, queuedCommand).runReview(this)
		}

		// Whichever side first finds the worker done, no arc open and nothing queued closes the
		// channel. Here that is after the worker ends; otherwise the loop does it after its last
		// arc.
		scope.launch {
			committer.join()
			processGate.withLock {
				commandsClosed.element = true
				if (!arcOpen.element && queuedCommand.element == null) {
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
				arcOpen.element = false
				val claim = queuedCommand.element
				queuedCommand.element = null
				// Send the queued claim, or close the commands once the worker is done and none are left.
				if (claim == null) {
					if (commandsClosed.element && commands.isEmpty) {
						commands.close()
					} else if (!commandsClosed.element) {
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
		committer.cancel()
	}
}
