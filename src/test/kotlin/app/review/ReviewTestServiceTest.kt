/*
 * Tests the test-run service end to end and in parts. The first test builds a real git repository
 * with main and feature branches and stores a ready review draft. It then serves the app over HTTP
 * with a shell script as the agent command and polls the status route until the run ends. The
 * other tests call ReviewRunner and keepRequirementRuns directly, using a fake agent client that
 * records what is sent or steered. This lets them check how the review's claims are handed over
 * for each state of the agent's arc.
 */
package app.review

import app.review.stubs.EngineFiles
import com.altatix.bugreview.DefaultBugReview
import com.altatix.bugreview.test.TestRun
import com.altatix.client.Json
import com.altatix.client.request.AgentSendRequest
import com.altatix.client.request.AgentSteerRequest
import com.altatix.client.request.ReviewTestRequest
import com.altatix.client.response.AgentEvent
import com.altatix.client.response.AgentItemResponse
import com.altatix.client.response.DraftCommentResponse
import com.altatix.client.response.ReviewDraftResponse
import com.altatix.client.response.ReviewRequirement
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.JsonNode
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ReviewTestServiceTest {
    @TempDir
    lateinit var tmp: Path
    private val r1 = ReviewRequirement("R1", "Totals", "changed", "total(1, 2)", "3", "3 still", "run it")

    private fun say(id: String, text: String) =
        Json.mapper.writeValueAsString(AgentEvent("item", item = AgentItemResponse(id, "message", "completed", text = text)))

    @Test
    fun `a test run from the start plans, runs, keeps results and hands the review's claims over as a second turn`() {
        // The base commit returns a + b and the feature commit swaps the operands, so
        // main..feature changes one line of calc.py. The test later expects the run to have left
        // the repository on feature, although main is checked out here.
        val repo = Files.createDirectories(tmp.resolve("repo"))
        Files.writeString(repo.resolve("calc.py"), "def total(a, b):\n    return a + b\n")
        git(repo, "init", "-q", "-b", "main")
        git(repo, "add", ".")
        git(repo, "-c", "user.email=t@t", "-c", "user.name=t", "commit", "-qm", "base")
        git(repo, "checkout", "-q", "-b", "feature")
        Files.writeString(repo.resolve("calc.py"), "def total(a, b):\n    return b + a\n")
        git(repo, "-c", "user.email=t@t", "-c", "user.name=t", "commit", "-qam", "swap")
        git(repo, "checkout", "-q", "main")
        // The draft is read from data/engines/drafts under the name base..head.json.
        val data = Files.createDirectories(tmp.resolve("data/engines/drafts"))
        val comment = DraftCommentResponse("c1", "calc.py", 2, side = "head", body = "Order swapped.", severity = "minor", origin = "reviewer")
        Files.write(data.resolve("main..feature.json"), Json.mapper.writeValueAsBytes(ReviewDraftResponse("ready", listOf(comment))))
        // The plan names case Q1, tied to hunk calc.py@1-1 and requirement R1. The first turn
        // prints it in a qa-plan block.
        val plan = """{"cases": [{"id": "Q1", "kind": "happy", "title": "sums", "hunks": ["calc.py@1-1"], "requirement": "R1"}]}"""
        val command = AgentItemResponse("c1", "tool", "completed", category = "command", command = "pytest", output = "1 passed", exitCode = 0)
        // The first turn is a message with the plan, then a pytest command item whose output is 1
        // passed, then a message with qa-results and requirement-results blocks. The result names
        // q1 in lower case while the plan says Q1, and the case is still expected to read passed.
        Files.write(tmp.resolve("turn1.jsonl"), listOf(
            say("m1", "Checking R1\n```qa-plan\n$plan\n```"),
            Json.mapper.writeValueAsString(AgentEvent("item", item = command)),
            say("m2", "```qa-results\n[{\"id\": \"q1\", \"result\": \"passed\"}]\n```\n```requirement-results\n[{\"id\": \"R1\", \"result\": \"passed\", \"detail\": \"3\"}]\n```"),
        ))
        Files.write(tmp.resolve("turn2.jsonl"), listOf(say("m3", "1 held, 2 held.")))
        // The script reads its prompt from standard input. A prompt holding "Here are its claims"
        // is saved to claims.txt and answered with the second turn. Any other prompt gets the
        // first turn.
        Files.writeString(tmp.resolve("agent.sh"), """
            input=${'$'}(cat)
            case "${'$'}input" in
              *"Here are its claims"*) printf '%s' "${'$'}input" > $tmp/claims.txt; cat $tmp/turn2.jsonl ;;
              *) cat $tmp/turn1.jsonl ;;
            esac
        """.trimIndent())
        // Port 0 lets the system pick a free port, which is read back from server.address.
        val server = serve(ReviewApp(repo, tmp.resolve("data"), mapOf("REVIEW_AGENT_COMMAND" to "sh $tmp/agent.sh")), 0)
        val http = HttpClient.newHttpClient()
        fun post(route: String, body: String): JsonNode = Json.mapper.readTree(http.send(
            java.net.http.HttpRequest.newBuilder(URI("http://127.0.0.1:${server.address.port}/api/bugreview/$route"))
                .POST(java.net.http.HttpRequest.BodyPublishers.ofString(body)).build(),
            HttpResponse.BodyHandlers.ofString(),
        ).body())
        try {
            val range = """{"base": "main", "head": "feature""""
            // The range gets R1 and is confirmed before the run starts.
            post("requirements/replace", "$range, \"requirements\": ${Json.mapper.writeValueAsString(listOf(r1))}}")
            post("requirements/confirm", "$range}")
            assertEquals("starting", post("test/start", "$range}")["state"].asString())
            var status: JsonNode
            // Polls every 100 ms for up to 20 seconds until the state is done or failed. The state
            // is asserted afterwards, so a timeout shows up as a wrong state.
            val until = System.currentTimeMillis() + 20_000
            do {
                Thread.sleep(100)
                status = post("test/status", "$range}")
            } while (status["state"].asString() !in setOf("done", "failed") && System.currentTimeMillis() < until)

            assertEquals("done", status["state"].asString())
            // Each log entry is flattened to kind:text for the membership checks.
            val log = status["log"].values().map { it["kind"].asString() + ":" + it["text"].asString() }
            assertTrue("test:pytest" in log && "output:1 passed" in log && "info:Planned 1 case." in log, "$log")
            // A claims entry must be logged, and the second turn's message must be the last entry.
            assertTrue(log.any { it.startsWith("claims:") } && log.last() == "say:1 held, 2 held.", "$log")
            val case = status["plan"]["cases"][0]
            assertEquals(listOf("Q1", "passed", "calc.py@1-1"), listOf(case["id"].asString(), case["result"].asString(), case["hunks"][0].asString()))
            // The requirement result from the run is kept on the range and read back through the
            // load route.
            val run = post("requirements/load", "$range}")["runs"][0]
            assertEquals(listOf("R1", "passed", "3"), listOf(run["id"].asString(), run["result"].asString(), run["detail"].asString()))
            val claims = Files.readString(tmp.resolve("claims.txt"))
            // The claims prompt numbers two claims: the requirement R1 and the draft comment.
            assertTrue("numbered 1 to 2" in claims && "Requirement R1, Totals" in claims && "Order swapped." in claims, claims)
            assertEquals("feature", git(repo, "branch", "--show-current")?.trim())
        } finally {
            server.stop(0)
        }
    }

    /**
     * A fake client. send answers session s1 with a turn id numbered by the requests sent before
     * it, so the first is turn0. steer throws when steerFails is set, and otherwise records the
     * request.
     */
    private class Agent(val steerFails: Boolean = false) : AgentClient {
        val sent = mutableListOf<AgentSendRequest>()
        val steered = mutableListOf<AgentSteerRequest>()

        override suspend fun send(request: AgentSendRequest, source: String?) = "s1" to "turn${sent.size}".also { sent += request }
        override fun stream(sessionId: String, after: Int?) = emptyFlow<Pair<Int, AgentEvent>>()
        override suspend fun cancel(sessionId: String) {}
        override suspend fun steer(request: AgentSteerRequest) {
            if (steerFails) error("busy")
            steered += request
        }
    }

    /**
     * Lazy, so the repository is built only after tmp is set.
     */
    private val requirements by lazy { RequirementRepository(tmp.resolve("data"), { tmp }, RequirementSource.defaults) }

    /**
     * Engine stubs over tmp back the review, and the four-argument callback does nothing.
     */
    private fun service(agent: AgentClient): ReviewTestService {
        val engines = EngineFiles(tmp)
        val review = DefaultBugReview(engines, engines, engines, requirements, null, null)
        return ReviewTestService(agent, { _, _, _, _ -> }, review, requirements, tmp, ReviewRecordingCache(tmp), tmp)
    }

    /**
     * Bundles the run and the shared state given to ReviewRunner, so the test can read them after
     * runReview returns.
     */
    private class Handed(val run: TestRun, val arcOpen: AtomicBoolean, val pending: AtomicReference<String?>, val commands: Channel<String>)

    /**
     * Runs runReview once with the claims already completed, so it never waits on them. arcOpen
     * sets whether an agent turn counts as in progress.
     */
    private fun hand(agent: Agent, claims: String?, arcOpen: Boolean): Handed {
        val run = TestRun(ReviewTestRequest("main", "feature", "p")) {}
        val handed = Handed(run, AtomicBoolean(arcOpen), AtomicReference(), Channel(Channel.UNLIMITED))
        runBlocking {
            ReviewRunner(CompletableDeferred(claims), Mutex(), AtomicBoolean(), run, handed.arcOpen, handed.commands, service(agent), "s1", handed.pending)
                .runReview(this)
        }
        return handed
    }

    @Test
    fun `claims are steered into an open arc, queued when steering fails, and sent at once when no arc is open`() {
        val steering = Agent()
        // With an open arc the claims go by steer. Nothing is queued and no new turn is sent.
        val steered = hand(steering, "C", arcOpen = true)
        assertEquals(listOf(AgentSteerRequest("s1", "C")), steering.steered)
        assertNull(steered.pending.get())
        assertTrue(steered.commands.isEmpty && steering.sent.isEmpty())

        val busy = Agent(steerFails = true)
        // When steer fails, the claims wait in pending for the end of the turn, and no turn is
        // sent.
        val queued = hand(busy, "C", arcOpen = true)
        assertEquals("C", queued.pending.get())
        assertTrue(queued.commands.isEmpty && busy.sent.isEmpty())
        assertEquals("Handed the review's claims to the test agent, for when its turn ends.", queued.run.tracker.entries().last().text)

        val idle = Agent()
        // With no arc open, the claims are sent as a new turn in session s1 with prompt p. Its id
        // turn0 goes on the commands channel, the arc is marked open and the response's draft flag
        // is set.
        val sent = hand(idle, "C", arcOpen = false)
        assertEquals(listOf(AgentSendRequest("s1", "p", "C")), idle.sent)
        assertEquals("turn0", sent.commands.tryReceive().getOrNull())
        assertTrue(sent.arcOpen.get() && sent.run.toResponse().draft)

        // No claim: the commands end unless an arc is still open.
        assertTrue(hand(Agent(), null, arcOpen = false).commands.isClosedForSend)
        assertTrue(!hand(Agent(), null, arcOpen = true).commands.isClosedForSend)
    }

    @Test
    fun `an arc's requirement results are kept on the range's requirements`() = runBlocking {
        // Two requirements, so both result ids below have a match.
        requirements.replaceRequirements("main", "feature", listOf(r1, r1.copy(id = "R2")))
        val run = TestRun(ReviewTestRequest("main", "feature")) {}
        val service = service(Agent())
        // Text without a requirement-results block keeps nothing and logs nothing.
        service.keepRequirementRuns(run, listOf("No results in this text."))
        assertTrue(requirements.loadRequirements("main", "feature").runs.isEmpty() && run.tracker.entries().isEmpty())

        // The id r1 matches R1 and Not reached is stored as not_reached. The command is appended
        // to the detail as "no db. Ran: make check". A result with no detail keeps an empty
        // detail.
        service.keepRequirementRuns(run, listOf(
            "```requirement-results\n[{\"id\": \"r1\", \"result\": \"Not reached\", \"command\": \"make check\", \"detail\": \"no db\"}]\n```",
            "```requirement-results\n[{\"id\": \"R2\", \"result\": \"failed\"}]\n```",
        ))
        val runs = requirements.loadRequirements("main", "feature").runs
        assertEquals(listOf("R1:not_reached:no db. Ran: make check", "R2:failed:"), runs.map { "${it.id}:${it.result}:${it.detail}" })
        // One log entry counts the results kept across both texts.
        assertEquals("Kept 2 requirement results.", run.tracker.entries().single().text)
    }
}
