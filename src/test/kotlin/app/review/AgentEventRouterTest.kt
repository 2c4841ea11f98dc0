/*
 * Feeds AgentEventRouter a series of agent events and checks two things: the entries it logs into
 * a HunkTracker, and the text it passes to its say callback. Item events wrap one
 * AgentItemResponse each. Approval and error events are sent directly. lines() flattens each log
 * entry to kind|text|tag|file|requirement and drops null fields, so each expected string shows
 * exactly which fields the router set.
 */
package app.review

import com.altatix.client.response.AgentEvent
import com.altatix.client.response.AgentItemResponse
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class AgentEventRouterTest {
    private val log = HunkTracker {}
    private val said = mutableListOf<String>()
    /**
     * The second lambda collects spoken text into said. The fourth returns "ios-key", which shows
     * up as the file of each screenshot line.
     */
    private val router = AgentEventRouter(log, { said += it }, { "shot:$it" }, { "ios-key" })

    private fun item(item: AgentItemResponse) = router.handleEvent(AgentEvent("item", "s1", item = item))

    /**
     * Nulls are dropped rather than printed, so a missing tag or requirement just shortens the
     * line.
     */
    private fun lines() = log.entries().map { listOfNotNull(it.kind, it.text, it.tag, it.file, it.requirement).joinToString("|") }

    @Test
    fun `a Checking message attaches its requirement to the steps after it`() {
        // Only the tool name's ios_screenshot suffix and the label matter: the text becomes
        // "Screenshot home" and the status becomes the tag.
        val ios = AgentItemResponse("i0", "tool", "completed", tool = "x__ios_screenshot", input = """{"label":"home"}""")
        item(ios)
        // Leading and trailing blanks are trimmed in both the log and said. "Checking R2" sets R2
        // as the requirement for the steps that follow.
        val message = AgentItemResponse("m1", "message", "completed", text = " Checking R2 - login\nit loads ")
        item(message)
        // The same message id sent twice is logged and spoken only once.
        item(message)
        // The screenshot before the message had no requirement; this one carries R2.
        item(ios.copy(id = "i1"))

        assertEquals(
            listOf(
                "ios|Screenshot home|completed|ios-key",
                "say|Checking R2 - login\nit loads",
                "ios|Screenshot home|completed|ios-key|R2",
            ),
            lines(),
        )
        assertEquals(listOf("Checking R2 - login\nit loads"), said)
    }

    @Test
    fun `a command is reported once, as a test when it runs tests, then its output with its exit code`() {
        val test = AgentItemResponse("c1", "tool", "running", category = "command", command = "./mvnw -q test")
        // A command item without a command logs nothing.
        item(test.copy(command = null))
        item(test)
        // Repeated running updates for c1 give a single line. Its kind is test because the command
        // runs tests, and its tag is the item id.
        item(test)
        // The output's trailing newline is trimmed, and the exit code 3 becomes the tag.
        item(test.copy(status = "completed", output = "ok\n", exitCode = 3))
        // A second completion of the same command is ignored.
        item(test.copy(status = "completed", output = "again"))
        // A failed command without a command line is logged under its title as kind command. Its
        // output line has empty text and exit code 1.
        item(AgentItemResponse("c2", "tool", "failed", category = "command", title = "ls"))

        assertEquals(
            listOf("test|./mvnw -q test|c1", "output|ok|3", "command|ls|c2", "output||1"),
            lines(),
        )
    }

    @Test
    fun `edits give one line per file, approvals their state, errors a failed line`() {
        // Each change of an edit gets its own file line: add reads "Wrote" and delete reads
        // "Deleted". The change kind is the tag and the path is the file.
        item(
            AgentItemResponse(
                "e1", "tool", "completed", category = "edit",
                changes = listOf(AgentItemResponse.Change("a.kt", "add"), AgentItemResponse.Change("b.kt", "delete")),
            ),
        )
        // An edit with only a path reads "Changed" and is tagged update.
        item(AgentItemResponse("e2", "tool", "completed", category = "edit", path = "c.kt"))
        val approval = AgentEvent.Approval("ap1", "pending", "Run it", command = "rm x")
        // A pending approval logs a waiting line with its command as text and its id as tag.
        router.handleEvent(AgentEvent("approval", approval = approval))
        router.handleEvent(AgentEvent("approval", approval = approval.copy(status = "allowed")))
        // With no status and no command, the approval is reported as denied, using its title.
        router.handleEvent(AgentEvent("approval", approval = approval.copy(status = null, command = null)))
        // An error event with default fields logs a fixed failed line.
        router.handleEvent(AgentEvent("error", error = AgentEvent.Error()))
        // An error item logs its own text as failed.
        item(AgentItemResponse("x1", "error", text = "boom"))

        assertEquals(
            listOf(
                "file|Wrote a.kt|add|a.kt",
                "file|Deleted b.kt|delete|b.kt",
                "file|Changed c.kt|update|c.kt",
                "waiting|rm x|ap1",
                "info|Allowed: rm x",
                "info|Denied: Run it",
                "failed|The test agent stopped with an error.",
                "failed|boom",
            ),
            lines(),
        )
    }
}
