/*
 * Checks how a trace folder is zipped, how viewer files are resolved from path segments, and how
 * the viewer URL is built.
 */
package app.review

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileTime
import java.util.zip.ZipFile

class TraceFilesTest {
    @TempDir
    lateinit var dir: Path

    private fun write(name: String, text: String = name): Path =
        dir.resolve(name).also { Files.createDirectories(it.parent); Files.writeString(it, text) }

    @Test
    fun `a trace folder zips its newest trace and network log under fixed names, with its resources`() {
        // old.trace is dated back, so new.trace is the newest. Only it, the network log and the
        // resources go in, renamed to trace.trace and trace.network, and notes.txt is left out.
        Files.setLastModifiedTime(write("t/old.trace", "OLD"), FileTime.fromMillis(1_000))
        write("t/new.trace", "NEW")
        write("t/n.network", "NET")
        write("t/resources/r.png", "R")
        write("t/notes.txt")
        TraceFiles.zipTrace(dir.resolve("t"), dir.resolve("t.zip"))
        val entries = ZipFile(dir.resolve("t.zip").toFile()).use { z ->
            z.entries().toList().associate { it.name to z.getInputStream(it).readAllBytes().decodeToString() }
        }
        assertEquals(mapOf("trace.trace" to "NEW", "trace.network" to "NET", "resources/r.png" to "R"), entries)
    }

    @Test
    fun `only plain names of files inside the viewer's root resolve, and its URL takes the trace in one parameter`() {
        val inside = write("root/a/b.txt")
        // out is a symbolic link inside the root pointing at a file outside it, and it must not
        // resolve.
        Files.createSymbolicLink(dir.resolve("root/out"), write("secret.txt"))
        val files = TraceFiles({ dir.resolve("root") }, ReviewRecordingCache(dir.resolve("cache")))
        assertEquals(inside.toRealPath(), files.resolveSafe(listOf("a", "b.txt")))
        // Rejected: a .. segment, a segment holding a slash, no segments, a folder, and the link.
        for (parts in listOf(listOf("a", "..", "a", "b.txt"), listOf("a/b.txt"), emptyList(), listOf("a"), listOf("out"))) {
            assertNull(files.resolveSafe(parts), "$parts")
        }
        // With no root set, nothing resolves.
        assertNull(TraceFiles({ null }, ReviewRecordingCache(dir)).resolveSafe(listOf("a", "b.txt")))
        // The trace value t.zip?id=a%26b+c is encoded again as one parameter. So & ends as %2526
        // and the space, first +, ends as %2B.
        assertEquals("http://h/v/index.html?trace=t.zip%3Fid%3Da%2526b%2Bc", TraceFiles.buildTraceUrl("http://h/v", "t.zip", "a&b c"))
    }
}
