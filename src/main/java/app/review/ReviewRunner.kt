/*
 * Waits for the review's claims, then, while holding the shared mutex, marks the worker done and
 * routes the claims to the test agent. With no claims it logs a note and may close the channel.
 * With claims it flags the run as a draft, then steers the agent, queues the claims or calls
 * processClaimEntry, depending on whether an arc is open.
 */
package app.review

import com.altatix.bugreview.test.TestRun
import com.altatix.client.request.AgentSteerRequest
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ReviewRunner(private val claim: Deferred<String?>, private val lock: Mutex, private val workerDone: AtomicBoolean, private val run: TestRun, private val arcOpen: AtomicBoolean, private val channel: Channel<String>, private val service: ReviewTestService, private val agentSessionId: String, private val queuedClaims: AtomicReference<String?>) {
    suspend fun runReview(scope: CoroutineScope) {
        // Suspends until the claim deferred completes, and a null result means the review made no
        // claims.
        val claims = claim.await()
        lock.withLock {
            // This is set while the lock is held, so other holders of this mutex see it at the
            // same time as any channel close or queued claims.
            workerDone.set(true)
            if (claims == null) {
                run.tracker.add("info", "The review made no claim a test could show; the test agent goes on with the project's tests.")
                // While an arc is open, the channel stays open.
                if (!arcOpen.get()) {
                    channel.close()
                }
                return@withLock
            }
            run.setDraft(true)
            if (arcOpen.get()) {
                try {
                    service.agentClient.steer(AgentSteerRequest(agentSessionId, claims))
                    run.tracker.add("claims", "Handed the review's claims to the test agent while it works.")
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Steering failed; keep the claims to hand over when the agent's turn ends.
                    run.tracker.add("claims", "Handed the review's claims to the test agent, for when its turn ends.")
                    queuedClaims.set(claims)
                }
            } else {
                run.tracker.add("claims", "Handed the review's claims to the test agent.")
                processClaimEntry(service, agentSessionId, run, arcOpen, channel, claims)
            }
        }
    }
}
