/*
 * Tests RequirementRepository over a real data directory. It covers a range's sources and
 * requirement list, its draft, confirmed, skipped and none states, and the runs stamped by the
 * clock it is given. newRepo builds a second repository on the same directory, to show that what
 * one saves another loads. The folder supplier gives the project folder that file sources must lie
 * in. failure runs a suspending call, checks the CodedException code and returns the message.
 */
package app.review

import com.altatix.client.request.RequirementSourceRequest
import com.altatix.client.response.RequirementRunResponse
import com.altatix.client.response.ReviewRequirement
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class RequirementRepositoryTest {
    @TempDir
    lateinit var tmp: Path
    /**
     * The clock passed to the repository; runs are stamped with it, so a test can move it.
     */
    private var now = 100L
    /**
     * Lazy, so tmp is injected before the folder is made.
     */
    private val folder by lazy { Files.createDirectories(tmp.resolve("proj")) }
    private val repo by lazy { newRepo() }
    private val r1 = ReviewRequirement("R1", "Price", "changed", "a usage call", "shows unpriced", "shows \$0", "run cli usage and read it")

    private fun newRepo() = RequirementRepository(tmp.resolve("data"), { folder }, RequirementSource.defaults, { now })
    private fun text(t: String) = RequirementSourceRequest("a", "b", "text", text = t)
    private fun file(f: String?, title: String? = null) = RequirementSourceRequest("a", "b", "file", title, f)
    private fun outcome(id: String, result: String) = RequirementRunResponse(id, result)
    private fun failure(code: Int = 400, block: suspend () -> Any?): String =
        assertFailsWith<CodedException> { runBlocking { block() } }.also { assertEquals(code, it.code) }.message

    @Test
    fun `a range goes from sources to a confirmed list with runs, kept on disk`() = runBlocking {
        // The text source "## Goals\nshow prices" is 20 characters and takes its title from the
        // heading. The file is 17 characters and is titled by its name, with "./" dropped.
        Files.writeString(folder.resolve("PRD.md"), "# Spec\nprice is 0")
        repo.addSource(text("## Goals\nshow prices"))
        val added = repo.addSource(file("./PRD.md"))
        assertEquals("draft", added.state)
        assertEquals(listOf("text Goals 20", "file PRD.md 17"), added.sources.map { "${it.kind} ${it.title} ${it.chars}" })
        // " r1 " becomes R1 and the empty id becomes R2. Kind and title are trimmed and the kind
        // lower-cased, and a new requirement's before is emptied.
        val listed = repo.replaceRequirements("a", "b", listOf(r1.copy(id = " r1 "), r1.copy(id = "", kind = " NEW ", title = " T ")))
        assertEquals(listOf(r1, r1.copy(id = "R2", kind = "new", title = "T", before = "")), listed.requirements)
        assertEquals("confirmed", repo.confirmRequirements("a", "b").state)
        // Only runs for known ids with a known result are kept, so R9 and "odd" are dropped. The
        // kept run is stamped with now = 100.
        val ran = repo.attachRuns("a", "b", listOf(outcome("R2", "passed"), outcome("R9", "passed"), outcome("R1", "odd")))
        assertEquals(listOf(RequirementRunResponse("R2", "passed", at = 100)), ran.runs)
        val loaded = newRepo().loadRequirements("a", "b")
        assertEquals(listOf("confirmed", listed.requirements, ran.runs), listOf(loaded.state, loaded.requirements, loaded.runs))
        assertEquals(listed.requirements, repo.loadConfirmedRequirements("a", "b"))
        // Reopening a skipped range that holds requirements makes it a draft again.
        assertEquals("skipped", repo.skipRequirements("a", "b").state)
        assertEquals("draft", repo.reopenRequirements("a", "b").state)
        // Removing the first source, the text, leaves only the file.
        assertEquals(listOf("file"), repo.removeSource("a", "b", added.sources[0].id).sources.map { it.kind })
    }

    @Test
    fun `a source or range is refused with a reason`() {
        Files.createDirectories(folder.resolve("dir"))
        Files.writeString(tmp.resolve("outside.md"), "x")
        assertTrue(failure { repo.addSource(text(" ")) }.startsWith("Write or paste"))
        // 200,001 characters is over the limit for pasted text.
        assertTrue(failure { repo.addSource(text("x".repeat(200_001))) }.startsWith("Pasted words are at most"))
        assertEquals("Name a file of the folder.", failure { repo.addSource(file(null)) })
        // A missing file, a path outside the folder, a directory and a blank name are all refused
        // the same way.
        for (f in listOf("missing.md", "../outside.md", "dir", " ")) {
            assertTrue(failure { repo.addSource(file(f)) }.contains("is not a file of this folder"), f)
        }
        assertTrue(failure { repo.addSource(RequirementSourceRequest("a", "b", "url")) }.startsWith("A source is a file"))
        assertEquals("Name the range's two revisions.", failure { repo.addSource(text("x").copy(head = " ")) })
        // With no folder to give, loading is refused with 409.
        failure(409) { RequirementRepository(tmp, { null }, RequirementSource.defaults).loadRequirements("a", "b") }
    }

    @Test
    fun `the same file replaces its source under its old id, texts add up, remove drops by id`() = runBlocking {
        // Adding the same file again, written as "./a.md", replaces its source under the first id
        // with the new trimmed title. Two equal texts are both kept, with ids of their own.
        Files.writeString(folder.resolve("a.md"), "x")
        val first = repo.addSource(file("a.md")).sources.single()
        repo.addSource(text("same"))
        repo.addSource(text("same"))
        val sources = repo.addSource(file("./a.md", " Spec ")).sources
        assertEquals(listOf("Spec", "same", "same"), sources.map { it.title })
        assertEquals(first.id to 3, sources[0].id to sources.map { it.id }.toSet().size)
        // An unknown id removes nothing.
        assertEquals(sources, repo.removeSource("a", "b", "nope").sources)
        assertEquals(sources.drop(1), repo.removeSource("a", "b", first.id).sources)
    }

    @Test
    fun `an unchanged list stays confirmed with its runs, an edit makes a draft and drops that item's run`() = runBlocking {
        // Confirming with no requirements and saving 31 are both refused.
        assertTrue(failure { repo.confirmRequirements("a", "b") }.startsWith("There is no requirement"))
        assertTrue(failure { repo.replaceRequirements("a", "b", List(31) { r1 }) }.startsWith("A review holds at most 30"))
        repo.skipRequirements("a", "b")
        // Reopening a skipped range with no requirements gives none, not draft.
        assertEquals("none", repo.reopenRequirements("a", "b").state)
        val two = listOf(r1, r1.copy(id = "R2"))
        repo.replaceRequirements("a", "b", two)
        repo.confirmRequirements("a", "b")
        // Of two runs for R1 in one call the later one is kept, stamped 100. R2's run, added
        // later, takes 200, and R1's run stays.
        repo.attachRuns("a", "b", listOf(outcome("R1", "failed"), outcome("R1", "passed")))
        now = 200
        val runs = repo.attachRuns("a", "b", listOf(outcome("R2", "failed"))).runs
        assertEquals(listOf("R1 passed 100", "R2 failed 200"), runs.map { "${it.id} ${it.result} ${it.at}" })
        // Saving the same list again keeps it confirmed.
        assertEquals("confirmed", repo.replaceRequirements("a", "b", two).state)
        // Changing R2 makes the list a draft again and drops R2's run, while R1's run stays.
        val edited = repo.replaceRequirements("a", "b", listOf(r1, r1.copy(id = "R2", title = "Other")))
        assertEquals("draft" to listOf("R1"), edited.state to edited.runs.map { it.id })
    }
}
