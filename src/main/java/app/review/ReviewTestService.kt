package app.review

import com.altatix.bugreview.ConfirmBrief
import com.altatix.bugreview.qa.BriefHunks
import com.altatix.bugreview.qa.QaPlanReader
import com.altatix.bugreview.test.TestRun
import com.altatix.client.request.AgentSendRequest
import com.altatix.client.request.ReviewTestRequest
import com.altatix.client.response.DraftLogLine
import com.altatix.client.response.DraftProgressResponse
import com.altatix.client.response.RequirementRunResponse
import com.altatix.client.response.ReviewTestResponse
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * Runs the test agent of a review: it tests the change while the review is written, then proves
 * or disproves the review's claims.
 */
class ReviewTestService(
    val agentClient: AgentClient,
    val highlightSink: HighlightSink,
    /** The review whose draft and canvas give the claims. */
    internal val review: ReviewService,
    private val requirements: RequirementRepository,
    /** The git repository under review. */
    private val folder: Path,
    /** Where a run's chapters, steps, recording and trace are kept, under the run's id. */
    private val recordings: ReviewRecordingCache,
    /** Where the test agent's browser writes its recordings and traces. */
    private val captures: Path,
    /** The screenshot key of a browser step, by its session and item ids. */
    val screenshotKeyFor: (String) -> String? = { null },
    /** The key of the simulator's latest screenshot. */
    val iosScreenshotKey: () -> String? = { null },
    /** How long observers of a run, and a run awaiting the review's draft, wait between two looks, in milliseconds. */
    val pollDelay: Long = 250L,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    /** Where the diff of a run's range is refreshed while the test agent works on it. */
    fun interface HighlightSink {
        suspend fun diffFiles(base: String, head: String, state: String, items: List<DraftLogLine>)
    }

    private val version = MutableStateFlow(0L)

    /** The runs, by the key of their range. */
    private val runs = MutableStateFlow<Map<String, TestRun?>>(emptyMap())

    /** Starts the test agent on the request's range, in place of the range's earlier run. */
    fun start(request: ReviewTestRequest): ReviewTestResponse {
        val key = PrVideoAgents.buildKey(request.base, request.head)
        val run = TestRun(request, CallTargetReference(this))
        runs.value[key]?.job?.cancel()
        runs.update { it + (key to run) }
        run.job = scope.launch { LaunchCollectLambda(this@ReviewTestService, run, key).invokeWith(this) }
        return run.toResponse()
    }

    /** The latest state of the range's run, its whole log included; state "none" without one. */
    @OptIn(ExperimentalCoroutinesApi::class)
    suspend fun status(base: String, head: String): ReviewTestResponse = flow {
        val updates = KeyedRunFlow(runs, PrVideoAgents.buildKey(base, head)).transformLatest(runUpdatesTransform)
        updates.collect(ReviewTestCollector(this, this@ReviewTestService))
    }.first()

    /** Marks that a run changed state. */
    fun bumpVersion() {
        version.update { it + 1 }
    }

    /** The log line for a plan just read: how many cases, and what it leaves out. */
    fun describePlan(reading: QaPlanReader.Reading): String = buildString {
        append("Planned ${TextFormat.pluralize(reading.cases.size, "case")}")
        if (reading.unexercised.isNotEmpty()) append(", ${TextFormat.pluralize(reading.unexercised.size, "hunk")} not exercised")
        if (reading.unmentioned.isNotEmpty()) append(", ${TextFormat.pluralize(reading.unmentioned.size, "hunk")} not mentioned")
        if (reading.dropped.isNotEmpty()) append(", ${TextFormat.pluralize(reading.dropped.size, "case")} dropped")
        append('.')
    }

    /**
     * The first prompt of the test agent for the run's range: its confirmed requirements and its
     * hunks, whose ids become the run's plan. A branch head is checked out first.
     */
    suspend fun buildPrompt(run: TestRun): String {
        val (base, head) = run.request
        val files = NoOpListLambda().invokeWith(base, head) ?: runInterruptible(Dispatchers.IO) { FileDiff.read(folder, base, head) }
        val selection = BriefHunks.select(files).takeIf { it.ids.isNotEmpty() }
        val forecast = ForecastLambda().forecast(emptyList())
        selection?.let { run.setPlan(it.ids, forecast?.ids().orEmpty().toSet()) }
        val checkedOut = runInterruptible(Dispatchers.IO) {
            head.takeIf { git(folder, "show-ref", "--verify", "-q", "refs/heads/$it") != null && git(folder, "checkout", "-q", it) != null }
        }
        return ReviewPrompts.buildReviewPrompt(
            base, head, checkedOut, requirements.loadConfirmedRequirements(base, head).orEmpty(), selection, forecast,
            StartRunLambda().startRun(PrVideoAgents.buildKey(base, head)), ListTargetsLambda().listTargets(),
        )
    }

    /**
     * Runs the test agent for [run] until the review's claims are answered; [sessionId] is the
     * run's id, the source of its messages and the key its recordings are kept under.
     */
    suspend fun runTest(run: TestRun, sessionId: String) {
        val startedAt = System.currentTimeMillis()
        try {
            coroutineScope {
                run.updateHeadSha(headSha(folder, run.request.head))
                val prompt = SummaryAwaiter(this@ReviewTestService, run).awaitSummary(this)
                val (agentSession, turn) = agentClient.send(AgentSendRequest(null, run.request.provider, prompt), sessionId)
                ReviewSession(turn, run, this@ReviewTestService, agentSession).runScope(this)
            }
            run.setState("done")
        } catch (e: CancellationException) {
            run.setState("stopped")
            throw e
        } catch (e: Exception) {
            run.tracker.add("failed", e.message ?: "The test run failed.")
            run.setState("failed")
        } finally {
            run.markFinished()
            withContext(NonCancellable + Dispatchers.IO) {
                RunChaptersLambda(captures, startedAt, sessionId, recordings, run.tracker.entries()).invokeWith(this)
                RecordLogLambda().recordLog(sessionId, run.tracker.entries())
            }
        }
    }

    /** Attaches the requirement results of an arc's texts to the range's requirements. */
    suspend fun keepRequirementRuns(run: TestRun, arc: List<String>) {
        // Read as the case results are: "Not reached" is not_reached, and the command joins the detail.
        val results = arc.flatMap { TestRun.CaseResult.parseResults(it, "requirement-results") }
            .map { RequirementRunResponse(it.id, it.result, it.detail) }
        if (results.isEmpty()) return
        requirements.attachRuns(run.request.base, run.request.head, results)
        run.tracker.add("info", "Kept ${TextFormat.pluralize(results.size, "requirement result")}.")
    }
}

/**
 * Awaits the review's claims: once the review's draft is no longer drafting, the claims of the
 * range's canvas as the test agent is asked to prove them, or null when it makes none.
 */
internal suspend fun reviewWorker(service: ReviewTestService, run: TestRun): String? {
    val (base, head) = run.request
    var draft = service.review.fetchReviewDraft(base, head)
    while (!IsFinishedLambda().isFinished(DraftProgressResponse(draft.state))) {
        delay(service.pollDelay)
        draft = service.review.fetchReviewDraft(base, head)
    }
    val canvas = service.review.fetchCanvas(base, head)
    val confirmed = canvas.requirements?.takeIf { it.state == "confirmed" }?.requirements.orEmpty()
    val brief = ConfirmBrief.fromAudit(base, head, canvas.stories, canvas.elsewhere, confirmed, draft.requirements)
    return brief.list?.let { ReviewPrompts.buildClaimsPrompt(base, head, brief.claims, it) }
}

/** Sends [claims] to the test agent in session [agentSessionId] at once. */
internal suspend fun processClaimEntry(
    service: ReviewTestService,
    agentSessionId: String,
    run: TestRun,
    arcOpen: AtomicBoolean,
    channel: Channel<String>,
    claims: String,
) {
    val next = service.agentClient.send(AgentSendRequest(agentSessionId, run.request.provider, claims)).second
    // Marked open before the reply is queued, as ReviewSession does for a queued claim.
    arcOpen.set(true)
    channel.send(next)
}
