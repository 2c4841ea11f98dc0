/*
 * Checks RequirementsProposalTool, an agent tool that saves a draft requirement list for the range
 * of the open folder and records the work in ProjectContext. The registry maps "/f" to a → b. open
 * is what the tool sees as the open folder, and a test sets it to null. The tool replaces only a
 * draft it made itself and refuses to overwrite a list the person wrote, confirmed or skipped.
 */
package app.review

import com.altatix.ai.agent.ToolCall
import com.altatix.client.Json
import com.altatix.client.response.ReviewRequirement
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class RequirementsProposalToolTest {
    @TempDir
    lateinit var tmp: Path
    /**
     * Both the data directory and the folder are tmp.
     */
    private val repo by lazy { RequirementRepository(tmp, { tmp }, RequirementSource.defaults) }
    private val registry = ReviewTargetRegistry().apply { register("/f", "a", "b") }
    private val progress = ProjectContext()
    private var open: String? = "/f"
    private val tool by lazy { RequirementsProposalTool(repo, ReviewTargetResolver(registry, { "/f" }, { null }), progress, { open }) }
    /**
     * One requirement with no id and no before; it is saved as R1 with an empty before.
     */
    private val one = """{"requirements":[{"title":"Price","kind":"new","when":"w","after":"0","check":"c"}]}"""

    /**
     * Runs in AgentContext("Builder"), the name that shows up in the recorded work title.
     */
    private fun propose(args: String) = runBlocking(AgentContext("Builder")) {
        tool.execute(ToolCall("propose_requirements", Json.mapper.readTree(args))).text
    }

    private fun refusal(args: String) = assertFailsWith<ReviewException>(args) { propose(args) }.message!!

    @Test
    fun `proposes a draft for the open range and records the work`() {
        // The reply names the range and says it is the one open in Code Review.
        assertTrue(propose(one).startsWith("Proposed 1 requirement for a → b (the range open in Code Review), kept"))
        val saved = runBlocking { repo.loadRequirements("a", "b") }
        assertEquals("draft" to listOf(ReviewRequirement("R1", "Price", "new", "w", "", "0", "c")), saved.state to saved.requirements)
        val work = progress.items().single()
        // Only the first 37 characters of the result are compared.
        assertEquals("Requirements draft from Builder" to "1 requirement for a → b. Confirm them", work.work.title to work.result!!.take(37))
    }

    @Test
    fun `replaces only its own draft, never a list the person wrote, confirmed or skipped`() {
        propose(one)
        // A second proposal replaces the tool's own draft, and an empty object counts as a
        // requirement.
        assertTrue(propose("""{"requirements":[{"title":"x"},{}]}""").startsWith("Proposed 2 requirements"))
        // Once the person saves a list, and then confirms and skips it, each proposal is refused
        // with its own reason.
        runBlocking { repo.replaceRequirements("a", "b", listOf(ReviewRequirement("R1", "Mine"))) }
        assertTrue(refusal(one).startsWith("The person has written"))
        runBlocking { repo.confirmRequirements("a", "b") }
        assertTrue(refusal(one).startsWith("The person has confirmed"))
        runBlocking { repo.skipRequirements("a", "b") }
        assertTrue(refusal(one).startsWith("The person chose to review a → b"))
    }

    @Test
    fun `a bad list, no folder or a bad range is refused`() {
        assertEquals("requirements must be a list of objects.", refusal("{}"))
        // Items are counted from 1 in the message.
        assertEquals("Requirement 2 is not an object.", refusal("""{"requirements":[{}, 1]}"""))
        assertEquals("Give at least one requirement.", refusal("""{"requirements":[]}"""))
        // A head in the arguments is refused before the list is checked.
        assertTrue(refusal("""{"head":"b","requirements":[]}""").startsWith("A head was given"))
        open = null
        // With no open folder the tool refuses.
        assertTrue(refusal(one).startsWith("No folder is open"))
    }
}
