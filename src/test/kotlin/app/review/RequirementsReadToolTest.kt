/*
 * Checks RequirementsReadTool, which lists the sources of the range set by rememberRangeAndLoad
 * and reads one source a page at a time. Before any range is set, and for an unknown id or a
 * binary file, it throws ToolFailure, whose what is compared.
 */
package app.review

import com.altatix.client.Json
import com.altatix.client.request.RequirementSourceRequest
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class RequirementsReadToolTest {
    @TempDir
    lateinit var tmp: Path
    private val repo by lazy { RequirementRepository(tmp.resolve("data"), { tmp }, RequirementSource.defaults) }
    private val tool by lazy { RequirementsReadTool(repo) }

    private fun read(args: String) = runBlocking { tool.execute(Json.mapper.readTree(args), ToolContext()) }
    private fun failure(args: String) = assertFailsWith<ToolFailure> { read(args) }.what

    @Test
    fun `lists the range's sources and reads one page by page`() = runBlocking {
        // Two blocks of 7000 characters split by a blank line. Page 1 holds only A and page 2 only
        // B, so the page break falls at that blank line.
        val (a, b) = "A".repeat(7000) to "B".repeat(7000)
        repo.rememberRangeAndLoad("a", "b")
        assertEquals("no sources", read("{}").preview)
        Files.writeString(tmp.resolve("spec.md"), a + "\n \n" + b)
        // Sources keep the order they were added in: the text is at 0 and the file at 1.
        val text = repo.addSource(RequirementSourceRequest("a", "b", "text", text = "pasted words")).sources[0].id
        val spec = repo.addSource(RequirementSourceRequest("a", "b", "file", file = "spec.md")).sources[1].id
        // A file source is listed with its id, kind, title and file name.
        assertTrue("- $spec · file · spec.md (file `spec.md`)" in read("{}").text)
        assertTrue("\npasted words\n" in read("""{"source":"$text"}""").text)
        // Page 0 is read as page 1 and ends with a pointer to page 2.
        val first = read("""{"source":"$spec","page":0}""")
        assertTrue(first.text.endsWith("read page 2 with page=2.") && a in first.text && b !in first.text)
        // Page 9 is past the end and gives the last page, 2 of 2.
        val last = read("""{"source":"$spec","page":9}""")
        assertEquals("spec.md, page 2 of 2", last.preview)
        assertTrue(last.text.endsWith("This is the last page, 2 of 2.") && b in last.text && a !in last.text)
    }

    @Test
    fun `no open range, an unknown source or a binary file fails`() {
        // Fails until rememberRangeAndLoad has set a range.
        assertEquals("The Requirements step is not open on a range.", failure("{}"))
        runBlocking {
            repo.rememberRangeAndLoad("a", "b")
            // Bytes with a zero among them are accepted as a file source, but reading them fails.
            Files.write(tmp.resolve("logo.png"), byteArrayOf(1, 0, 2))
            repo.addSource(RequirementSourceRequest("a", "b", "file", file = "logo.png"))
        }
        assertEquals("There is no source `x`.", failure("""{"source":"x"}"""))
        val id = runBlocking { repo.loadSources("a", "b") }[0].id
        assertEquals("`logo.png` is not a text file.", failure("""{"source":"$id"}"""))
    }
}
