/*
 * Tests RunChapters: buildChapters and buildSteps turn a run's log lines into one chapter per QA
 * case and a list of steps timed from the video's start, and persistRun stores the newest
 * recording, the packed trace and both lists in the recording cache, then deletes what the run
 * produced.
 */
package com.altatix.bugreview.test

import app.review.ReviewRecordingCache
import com.altatix.client.Json
import com.altatix.client.response.DraftLogLine
import com.altatix.client.response.RunStepResponse
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.*
import java.nio.file.attribute.FileTime

class RunChaptersTest {
    @TempDir
    lateinit var dir: Path

    private val lines = listOf(
        DraftLogLine(1, "browser", "open", 9_000, file = "s1.png", requirement = "Q1"),
        DraftLogLine(2, "browser", "Start video", 10_000),
        DraftLogLine(3, "say", "thinking", 11_000, requirement = "Q2"),
        DraftLogLine(4, "ios", "tap", 12_500, tag = "failed", file = "s2.png", requirement = "Q2"),
        DraftLogLine(5, "browser", "check", 13_000, requirement = "Q2.1"),
        DraftLogLine(6, "browser", "again", 14_000, requirement = "Q1"),
        DraftLogLine(7, "browser", "R3 step", 15_000, requirement = "R3"),
        DraftLogLine(8, "browser", "Stop video", 16_000),
    )

    /**
     * Q1 opens before the video, so its offset is null; Q2's first step is the tap at 12_500,
     * 2_500 after the start, and the last number is that step's position in buildSteps' result.
     * Q2.1 and the second Q1 open no chapter.
     */
    private val chapters = listOf(RunChapters.Chapter("Q1", null, 0), RunChapters.Chapter("Q2", 2_500, 1))

    @Test
    fun `chapters open on the first line of each case, steps are the browser lines without the markers`() {
        assertEquals(chapters, RunChapters.buildChapters(lines))
        // The say line and both video markers are left out; a failed tag makes passed false,
        // offsets are seconds from the start marker (13_000 gives 3.0), Q2.1 is reported as Q2,
        // and file names go through the given mapper.
        assertEquals(
            listOf(
                RunStepResponse(1, "Q1", "browser", "open", true, 9_000, null, "shots/s1.png"),
                RunStepResponse(4, "Q2", "ios", "tap", false, 12_500, 2.5, "shots/s2.png"),
                RunStepResponse(5, "Q2", "browser", "check", true, 13_000, 3.0),
                RunStepResponse(6, "Q1", "browser", "again", true, 14_000, 4.0),
                RunStepResponse(7, "R3", "browser", "R3 step", true, 15_000, 5.0),
            ),
            RunChapters.buildSteps(lines) { "shots/$it" },
        )
    }

    @Test
    fun `a run stores its newest recording, its trace, chapters and steps, and removes what it produced`() {
        val run = Files.createDirectories(dir.resolve("run/t/resources")).parent.parent
        // Recordings modified before this time belong to no run: old.webm stays on disk, and of
        // a.webm and b.webm the newer, b, becomes run.webm.
        val since = System.currentTimeMillis() - 60_000
        fun file(name: String, text: String, at: Long? = null) =
            Files.writeString(run.resolve(name), text).also { p -> at?.let { Files.setLastModifiedTime(p, FileTime.fromMillis(it)) } }
        file("old.webm", "O", since - 60_000)
        file("a.webm", "A", since + 1_000)
        file("b.webm", "B", since + 2_000)
        // The trace, network log and resources under t are packed into trace.zip and removed;
        // keep.txt matches none of them and stays.
        listOf("t/0.trace", "t/0.network", "t/resources/r.png", "t/keep.txt").forEach { file(it, it) }
        val cache = ReviewRecordingCache(dir.resolve("cache"))

        assertEquals(RunChapters.Kept(listOf("run.webm", "trace.zip", "chapters.json"), chapters), RunChapters.persistRun(run, since, "r1", cache, lines))
        val stored = cache.list("r1").associateBy { it.fileName.toString() }
        // steps.json is written too but is not among the names Kept lists.
        assertEquals(setOf("run.webm", "trace.zip", "chapters.json", "steps.json"), stored.keys)
        assertEquals("B", Files.readString(stored.getValue("run.webm")))
        fun <T> read(name: String, type: Class<Array<T>>) = Json.mapper.readValue(stored.getValue(name).toFile(), type).toList()
        assertEquals(chapters, read("chapters.json", Array<RunChapters.Chapter>::class.java))
        assertEquals(RunChapters.buildSteps(lines), read("steps.json", Array<RunStepResponse>::class.java))
        assertEquals(listOf("run/old.webm", "run/t/keep.txt"), Files.walk(run).use { w ->
            w.filter(Files::isRegularFile).map { dir.relativize(it).toString() }.sorted().toList()
        })

        // Without a recording the chapters stay out; the steps are still written.
        assertEquals(RunChapters.Kept(emptyList(), chapters), RunChapters.persistRun(dir.resolve("none"), 0, "r2", cache, lines))
        // A run folder that does not exist reads as holding no recording and no trace rather than
        // failing.
        assertEquals(listOf("steps.json"), cache.list("r2").map { it.fileName.toString() })
    }
}
