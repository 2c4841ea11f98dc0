/*
 * Starts the whole app on a free port with a temporary git folder and data folder, then calls its
 * routes over HTTP as the browser and agents would. Each test builds the repository with range,
 * places the files the app reads under data with put, and starts the server. Some tests pass
 * environment entries that switch on the model command or the trace viewer. stop in @AfterEach
 * shuts the server even when an assertion fails, and call checks the status code before parsing
 * the JSON answer.
 */
package app.review

import com.altatix.client.Json
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.JsonNode
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Jobs 1 to 6 and the trace viewer through the start's own wiring, over HTTP. */
class StartTest {
    @TempDir
    lateinit var folder: Path

    @TempDir
    lateinit var data: Path

    /**
     * Nullable, so stop can run after a test that failed before start.
     */
    private var server: com.sun.net.httpserver.HttpServer? = null
    private val client = HttpClient.newHttpClient()

    @AfterEach
    fun stop() {
        server?.stop(0)
    }

    /**
     * Runs git in the temporary folder and fails the test on a nonzero exit.
     */
    private fun run(vararg args: String) = assertEquals(0, ProcessBuilder(listOf("git", "-C", "$folder") + args).start().waitFor())

    private fun commit(file: String, text: String) {
        Files.writeString(folder.resolve(file), text)
        run("add", ".")
        run("-c", "user.name=t", "-c", "user.email=t@t", "commit", "-qm", file)
    }

    private fun start(env: Map<String, String> = emptyMap()) {
        server = serve(ReviewApp(folder, data, env), 0)
    }

    /**
     * Every route takes a POST with a JSON body. The response body is the assertion message, so a
     * wrong status shows the server's error.
     */
    private fun call(route: String, body: String = "{}", code: Int = 200): JsonNode {
        val request = HttpRequest.newBuilder(URI("http://127.0.0.1:${server!!.address.port}/api/bugreview/$route"))
            .POST(HttpRequest.BodyPublishers.ofString(body)).build()
        val response = client.send(request, HttpResponse.BodyHandlers.ofString())
        assertEquals(code, response.statusCode(), response.body())
        return Json.mapper.readTree(response.body())
    }

    private fun put(path: String, text: String) {
        Files.createDirectories(data.resolve(path).parent)
        Files.writeString(data.resolve(path), text)
    }

    /**
     * Two commits, so HEAD~1 against main or HEAD covers the commit that adds prd.md.
     */
    private fun range() {
        run("init", "-q", "-b", "main")
        commit("a.kt", "l1\nl2\nl3\nl4\nl5\n")
        commit("prd.md", "Lock the account after 3 failed logins.\n")
    }

    private val requirement =
        """{"id":"R1","title":"Lock","kind":"new","when":"a user fails to log in 3 times","after":"the login page shows 'Locked'","check":"log in 3 times with a wrong password and look for 'Locked'"}"""

    @Test
    fun `requirements step keeps its sources, list and state for the range`() {
        range()
        // A pull request 7 and two saved sessions are read from data. The session on branch main
        // is expected to be marked current, since the repository is on main.
        put("pulls/7.json", """{"title":"Lock accounts","text":"Lock after 3 tries."}""")
        put("sessions/old.json", """{"title":"Old","text":"old prompt","branch":"main"}""")
        put("sessions/other.json", """{"title":"Other","text":"other prompt","branch":"other"}""")
        start()
        val r = """"base":"HEAD~1","head":"main""""
        assertEquals("none", call("requirements/open", "{$r}")["state"].asString())
        call("requirements/source", """{$r,"kind":"text","text":"Lock the account."}""")
        call("requirements/source", """{$r,"kind":"file","file":"prd.md"}""")
        call("requirements/source", """{$r,"kind":"pull","pull":7}""")
        // Pull 8 has no file, so adding it is answered with 400.
        call("requirements/source", """{$r,"kind":"pull","pull":8}""", 400)
        val sessions = call("requirements/sessions", "{$r}")
        assertEquals(listOf("Old", "Other"), sessions.toList().map { it["title"].asString() })
        assertTrue(sessions[0]["current"].asBoolean())
        // The session is added by the path the sessions route reported.
        val added = call("requirements/source", """{$r,"kind":"session","session":${Json.write(sessions[1]["path"].asString())}}""")
        assertEquals(listOf("text", "file", "pull", "session"), added["sources"].toList().map { it["kind"].asString() })
        // Removing the text source leaves the file, pull and session sources, the 3 loaded at the
        // end.
        call("requirements/source/remove", """{$r,"id":${Json.write(added["sources"][0]["id"].asString())}}""")
        assertEquals(1, call("requirements/replace", """{$r,"requirements":[$requirement]}""")["requirements"].size())
        call("requirements/runs", """{$r,"runs":[{"id":"R1","result":"passed","detail":"shown"}]}""")
        // The state moves to confirmed, then skipped, then back to draft on reopen.
        assertEquals("confirmed", call("requirements/confirm", "{$r}")["state"].asString())
        assertEquals("skipped", call("requirements/skip", "{$r}")["state"].asString())
        assertEquals("draft", call("requirements/reopen", "{$r}")["state"].asString())
        val loaded = call("requirements/load", "{$r}")
        assertEquals(3, loaded["sources"].size())
        assertEquals("passed", loaded["runs"][0]["result"].asString())
    }

    @Test
    fun `a chat message becomes checked drafts through the model command, and AI off is said`() {
        range()
        // The model command only prints reply.json, so the reply is fixed. Its draft comes back
        // with the id R1 and an issue on its after field.
        put("reply.json", """{"reply":"Drafted one.","requirements":[{"title":"Lock","kind":"new","when":"3 failed logins","after":"works","check":"try it"}]}""")
        start(mapOf("REVIEW_AI_COMMAND" to "cat ${data.resolve("reply.json")}"))
        val drafts = call("requirements/reformat", """{"base":"HEAD~1","head":"HEAD","message":"lock after 3 tries"}""")
        assertEquals("R1", drafts["requirements"][0]["id"].asString())
        assertTrue(drafts["issues"].any { it["field"].asString() == "after" })
        stop()
        // Restarted without REVIEW_AI_COMMAND, the same route fails with 500 and an error starting
        // with AI is off.
        start()
        val off = call("requirements/reformat", """{"base":"HEAD~1","head":"HEAD","message":"lock"}""", 500)
        assertTrue(off["error"].asString().startsWith("AI is off"))
    }

    @Test
    fun `requirements agent reads the sources and the change, writes the list and asks`() {
        range()
        start()
        call("requirements/open", """{"base":"HEAD~1","head":"HEAD"}""")
        call("requirements/source", """{"base":"HEAD~1","head":"HEAD","kind":"text","text":"Lock the account."}""")
        // The listing shows each source after "- " with its id up to the next space. The id is cut
        // out to read that one source.
        val id = call("tools/read_requirement_sources")["text"].asString().substringAfter("- ").substringBefore(" ")
        assertTrue(call("tools/read_requirement_sources", """{"source":"$id"}""")["text"].asString().contains("Lock the account."))
        assertTrue(call("tools/read_review_change")["text"].asString().contains("Range: HEAD~1 → HEAD"))
        val written = call("tools/show_review_requirements", """{"requirements":[$requirement]}""")
        assertEquals("review_requirements", written["widget"]["type"].asString())
        val asked = call("tools/show_choices", """{"question":"Which page?","choices":["Login","Settings"]}""")
        assertEquals("Which page?", asked["widget"]["data"]["question"].asString())
        assertTrue(call("tools/show_choices", """{"question":"Which?","choices":["One"]}""", 400)["error"].asString().isNotEmpty())
    }

    @Test
    fun `coding agent reads the drafted review and proposes requirements until they are confirmed`() {
        range()
        // The draft file is named HEAD_1..HEAD.json for the range HEAD~1..HEAD, and the status
        // route finds its one blocker.
        put("engines/drafts/HEAD_1..HEAD.json", """{"state":"ready","summary":"One problem.","comments":[{"id":"c1","origin":"reviewer","file":"a.kt","line":2,"severity":"blocker","body":"l2 is wrong"}]}""")
        start()
        val r = """"base":"HEAD~1","head":"HEAD""""
        assertTrue(call("tools/review_status", "{$r}")["text"].asString().contains("1 blocker"))
        assertTrue(call("tools/review_comments", "{$r}")["text"].asString().contains("l2 is wrong"))
        val proposed = call("tools/propose_requirements", """{$r,"requirements":[$requirement]}""")
        assertTrue(proposed["text"].asString().startsWith("Proposed 1 requirement"))
        // The proposal also shows as the first entry of the work route.
        assertTrue(call("work", "")[0]["result"].asString().startsWith("1 requirement"))
        call("requirements/confirm", "{$r}")
        // Once the list is confirmed, proposing again is refused with 400.
        call("tools/propose_requirements", """{$r,"requirements":[$requirement]}""", 400)
    }

    @Test
    fun `canvas of a range orders its stories and places comments, and kept runs compare`() {
        range()
        // Briefing and analysis files are keyed by the full base hash and main, so the hash is
        // read with rev-parse.
        val base = String(ProcessBuilder("git", "-C", "$folder", "rev-parse", "HEAD~1").start().inputStream.readAllBytes()).trim()
        val key = "$base..main"
        put(
            "engines/briefing/$key.json",
            """{"base":"$base","head":"main","files":1,"stories":[
              {"id":"s1","title":"Docs","chapters":[{"number":1,"title":"PRD","files":[{"path":"prd.md"}]}]},
              {"id":"s2","title":"Login","chapters":[{"number":2,"title":"Lock","tags":[{"label":"auth","why":"login","risk":true}],
               "symbols":[{"file":"a.kt","head":{"start":1,"end":5}}]}]}]}""",
        )
        // Writes the analysis file with one lint finding on a.kt per rule and line, replacing any
        // earlier file.
        val findings = { lines: List<Pair<String, Int>> ->
            put("engines/analysis/$key.json", """{"ran":["lint"],"findings":[${lines.joinToString { (rule, line) -> """{"analyzer":"lint","rule":"$rule","file":"a.kt","line":$line,"severity":"nit","title":"Off","message":"m"}""" }}]}""")
        }
        findings(listOf("r1" to 4, "r2" to 5))
        start()
        val r = """"base":"$base","head":"main""""
        val canvas = call("canvas", "{$r}")
        assertEquals(listOf("s2", "s1"), canvas["stories"].toList().map { it["id"].asString() })
        assertEquals(2, canvas["stories"][0]["changes"][0]["comments"].size())
        assertEquals(listOf("find-bugs", "draft-review", "triage"), canvas["actions"].toList().map { it["id"].asString() })
        // The first action's prompt numbers each finding with its severity, place, title and
        // message.
        assertTrue(canvas["actions"][0]["ask"].asString().contains("1. Comment (nit) at a.kt:4: Off. m"))

        call("review/acknowledge", "{$r}")
        commit("a.kt", "new1\nnew2\nl1\nl2\nl3\nl4\nl5\n")
        findings(listOf("r1" to 6, "r3" to 1))
        val marks = call("review/compare", "{$r}")["findings"]
        assertEquals("same", marks["analysis:lint/r1@a.kt:head:6"].asString())
        assertEquals("new", marks["analysis:lint/r3@a.kt:head:1"].asString())
        assertEquals("gone", marks["analysis:lint/r2@a.kt:head:5"].asString())
    }

    @Test
    fun `trace viewer files are served below trace, and nothing outside them`() {
        // The viewer folder holds index.html and static/app.js. The file x beside it in data must
        // not be reachable.
        val viewer = Files.createDirectories(data.resolve("viewer/static")).parent
        Files.writeString(viewer.resolve("index.html"), "<html>")
        Files.writeString(viewer.resolve("static/app.js"), "app()")
        Files.writeString(data.resolve("x"), "secret")
        fun get(path: String) = client.send(
            HttpRequest.newBuilder(URI("http://127.0.0.1:${server!!.address.port}/api/bugreview/trace/$path")).build(),
            HttpResponse.BodyHandlers.ofString(),
        )
        start(mapOf("REVIEW_TRACE_VIEWER" to "$viewer"))
        assertEquals("<html>", get("index.html").body())
        assertEquals("app()", get("static/app.js").body())
        // A path that climbs out of the viewer root is answered 404, like a missing file.
        assertEquals(404, get("static/../../x").statusCode())
        assertEquals(404, get("static/none.js").statusCode())
        stop()
        // Without REVIEW_TRACE_VIEWER, no trace file is served.
        start()
        assertEquals(404, get("index.html").statusCode())
    }
}
