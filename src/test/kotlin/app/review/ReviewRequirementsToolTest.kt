/*
 * Drives the requirements tool the way the model would, passing parsed JSON arguments to execute,
 * against a repository rooted in a temporary folder. A range must first be opened with
 * rememberRangeAndLoad. The tests then check what is saved for that range and what the tool
 * returns as preview, widget and hint.
 */
package app.review

import com.altatix.client.Json
import com.altatix.client.response.ReviewRequirement
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class ReviewRequirementsToolTest {
    @TempDir
    lateinit var tmp: Path
    /**
     * Lazy, so the repository is built only after JUnit has set tmp.
     */
    private val repo by lazy { RequirementRepository(tmp, { tmp }, RequirementSource.defaults) }

    private fun write(args: String) = runBlocking {
        ReviewRequirementsTool(repo).execute(Json.mapper.readTree(args), ToolContext("m1"))
    }

    /**
     * Returns the failure's what text, which the tests compare word for word.
     */
    private fun failure(args: String) = assertFailsWith<ToolFailure>(args) { write(args) }.what

    @Test
    fun `writes the whole list onto the open range, with what to settle`() {
        runBlocking { repo.rememberRangeAndLoad("a", "b") }
        // The title is trimmed, kind NEW is saved as new and the "junk" entry is skipped. The
        // first item gets the id R1, and the second keeps R9 and reads as changed.
        val out = write(
            """{"requirements":[{"title":" Price ","kind":"NEW","when":"w","after":"1","check":"c","quote":" "}, "junk", {"id":"R9","title":"Rows"}]}""",
        )
        val saved = runBlocking { repo.loadRequirements("a", "b") }
        assertEquals(
            listOf(ReviewRequirement("R1", "Price", "new", "w", "", "1", "c"), ReviewRequirement("R9", "Rows", "changed")),
            saved.requirements,
        )
        // The preview counts the saved requirements and the issues found in them.
        assertEquals("2 requirements, ${saved.issues.size} to settle", out.preview)
        assertEquals(listOf("m1", "review_requirements", saved.requirements, saved.issues), out.widget!!.let { listOf(it.messageId, it.type, it.data["requirements"], it.data["issues"]) })
        assertTrue(out.hint!!.startsWith("ask the person about the first issue"))
    }

    @Test
    fun `no open range, an empty list or over 30 fail`() {
        assertEquals("The Requirements step is not open on a range.", failure("{}"))
        runBlocking { repo.rememberRangeAndLoad("a", "b") }
        // A missing list, an object in place of a list, and a list with no objects all count as
        // empty.
        for (args in listOf("{}", """{"requirements":{}}""", """{"requirements":[1, "x"]}""")) {
            assertEquals("The list is empty.", failure(args))
        }
        // Builds 31 empty objects, one over the limit of 30 that the test name states.
        val many = List(31) { "{}" }.joinToString(",", """{"requirements":[""", "]}")
        assertEquals("31 requirements are too many to review against.", failure(many))
    }
}
