package app.review

import com.altatix.bugreview.qa.QaPlanReader
import com.altatix.bugreview.test.TestRun
import com.altatix.client.response.DraftLogLine
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Runs the test agent of a review: it tests the change while the review is written, then proves
 * or disproves the review's claims.
 */
class ReviewTestService(
    val agentClient: AgentClient,
    val highlightSink: HighlightSink,
    /** The screenshot key of a browser step, by its session and item ids. */
    val commandSource: (String) -> String? = { null },
    /** The key of the simulator's latest screenshot. */
    val commandSink: () -> String? = { null },
    /** How long observers of a run wait between two responses, in milliseconds. */
    val pollDelay: Long = 250L,
) {
    /** Where the diff of a run's range is refreshed while the test agent works on it. */
    fun interface HighlightSink {
        suspend fun diffFiles(base: String, head: String, state: String, items: List<DraftLogLine>)
    }

    private val version = MutableStateFlow(0L)

    /** Marks that a run changed state. */
    fun bumpVersion() {
        version.update { it + 1 }
    }

    /** The log line for a plan just read: how many cases, and what it leaves out. */
    fun describePlan(reading: QaPlanReader.Reading): String = buildString {
        append("Planned ${count(reading.cases.size, "case")}")
        if (reading.unexercised.isNotEmpty()) append(", ${count(reading.unexercised.size, "hunk")} not exercised")
        if (reading.unmentioned.isNotEmpty()) append(", ${count(reading.unmentioned.size, "hunk")} not mentioned")
        if (reading.dropped.isNotEmpty()) append(", ${count(reading.dropped.size, "case")} dropped")
        append('.')
    }

    private fun count(n: Int, noun: String) = "$n $noun${if (n == 1) "" else "s"}"

    /** The first prompt of the test agent for the run's range. */
    suspend fun buildPrompt(run: TestRun): String =
        TODO("The test agent's prompt comes with the test-run issue")

    /** Runs the test agent for [run] in the agent session [sessionId]. */
    suspend fun runTest(run: TestRun, sessionId: String): Unit =
        TODO("The test run comes with the test-run issue")

    /** Attaches the requirement results of an arc's texts to the range's requirements. */
    suspend fun keepRequirementRuns(run: TestRun, arc: List<String>): Unit =
        TODO("Keeping requirement results comes with the test-run issue")

    companion object {
        fun agentOf(service: ReviewTestService): AgentClient = service.agentClient
    }
}

/** Awaits the review's claims and hands them to the test agent of [run]. */
internal suspend fun reviewWorker(service: ReviewTestService, run: TestRun): Unit =
    TODO("The review worker comes with the test-run issue")

/** Sends [claims] to the test agent in session [hint] at once. */
internal suspend fun processClaimEntry(
    service: ReviewTestService,
    hint: String,
    run: TestRun,
    steering: Ref.BooleanRef,
    channel: Channel<String>,
    claims: String,
): Unit = TODO("Sending the claims comes with the test-run issue")
