package com.altatix.bugreview.test

import app.review.ReviewRecordingCache
import app.review.TraceFiles
import com.altatix.client.Json
import com.altatix.client.response.DraftLogLine
import com.altatix.client.response.RunStepResponse
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.extension
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.isDirectory

/**
 * Turns a test run's captured browser log into the chapters and step data used to group steps
 * under their requirement and to seek the video.
 *
 *  - [buildChapters] groups lines by their line-level requirement id (`log.requirement`).
 *  - [buildSteps] emits one [RunStepResponse] per browser/iOS log line (dropping the recording
 *    marker lines) with its kind, text, screenshot and video offset.
 */
object RunChapters {

  /** Log kinds that produce chapters and steps; other lines are skipped. */
  private val browserKinds = setOf("browser", "ios")

  /** Recording start/stop markers, left out of the steps. */
  private val recordingMarkers = setOf(
    "Start video", "Stop video", "Start tracing", "Stop tracing",
    "Start iOS recording", "Stop iOS recording",
  )

  data class Kept(val files: List<String>, val chapters: List<Chapter>)

  data class Chapter(val id: String, val videoMs: Long?, val picture: Int)

  /**
   * One chapter per line-level requirement id, taken from the first line bearing it, with its
   * video offset in milliseconds and the number of screenshots logged before it.
   */
  fun buildChapters(lines: List<DraftLogLine>, videoStart: Long? = null): List<Chapter> {
    val base = videoStart ?: findVideoStart(lines)
    val chapters = LinkedHashMap<String, Chapter>()
    // Incremented after the chapter check, so a chapter opened on a line with a screenshot counts
    // only the earlier ones.
    var pictureIndex = 0
    lines.filter { it.kind in browserKinds }.forEach { line ->
      val id = line.requirement
      // Only a line-level requirement ("Qn") opens a chapter; a dotted step-level id never does.
      if (id != null && id.startsWith("Q") && '.' !in id) {
        // getOrPut keeps the first line's offset and picture count, so later lines with the same
        // id never move the chapter.
        chapters.getOrPut(id) {
          // Offset is null when no video start is known or the line precedes it; with a start of
          // 10000 and a line at 12500 it is 2500 ms.
          Chapter(id, base?.takeIf { line.at >= it }?.let { line.at - it }, pictureIndex)
        }
      }
      // Each line with a screenshot counts as one picture.
      if (line.file != null) pictureIndex++
    }
    // LinkedHashMap keeps chapters in order of first appearance.
    return chapters.values.toList()
  }

  /** One step per browser/iOS log line: kind, text, result, video offset in seconds and its mapped screenshot. */
  fun buildSteps(
    lines: List<DraftLogLine>,
    videoStart: Long? = null,
    mapper: (String) -> String = { it },
  ): List<RunStepResponse> {
    // The video start comes from the unfiltered lines, so the dropped marker still anchors the
    // offsets, given in seconds: 12500 against 10000 gives 2.5.
    val base = videoStart ?: findVideoStart(lines)
    return lines.filter { it.kind in browserKinds && it.text !in recordingMarkers }.map { line ->
      RunStepResponse(
        line.seq,
        line.requirement?.substringBefore('.')?.takeIf { it.startsWith("Q") || it.startsWith("R") },
        line.kind,
        line.text,
        line.tag != "failed",
        line.at,
        base?.takeIf { line.at >= it }?.let { (line.at - it) / 1000.0 },
        line.file?.let(mapper),
      )
    }
  }

  /**
   * The first matching marker wins, and the text must match its own kind.
   */
  fun findVideoStart(lines: List<DraftLogLine>): Long? =
    lines.firstOrNull {
      (it.kind == "browser" && it.text == "Start video") || (it.kind == "ios" && it.text == "Start iOS recording")
    }?.at

  /**
   * Persist one run: store the newest recording and trace among the files in [capturesDir] modified
   * at or after [modifiedSince], the chapters (when a recording exists) and the steps, then delete
   * the run's recordings, traces, network logs and trace resources. Returns the stored files and chapters.
   */
  fun persistRun(
    capturesDir: Path,
    modifiedSince: Long,
    reviewId: String,
    cache: ReviewRecordingCache,
    lines: List<DraftLogLine>,
    videoStart: Long? = null,
  ): Kept {
    val chapters = buildChapters(lines, videoStart)
    val stored = mutableListOf<String>()

    // Regular files modified since this run started.
    val produced =
      if (capturesDir.isDirectory()) {
        Files.walk(capturesDir).use { walk ->
          walk
            .filter { p ->
              Files.isRegularFile(p) && Files.getLastModifiedTime(p).toMillis() >= modifiedSince
            }
            .toList()
        }
      } else {
        emptyList()
      }

    // The newest recording is stored as run.webm.
    val recording = produced.filter { it.extension == "webm" }.maxByOrNull { it.getLastModifiedTime() }
    if (recording != null) {
      cache.saveFromPath(reviewId, "run.webm", recording)
      stored += "run.webm"
    }

    // The newest trace's folder is zipped to a temp file and stored as trace.zip.
    val trace = produced.filter { it.extension == "trace" }.maxByOrNull { it.getLastModifiedTime() }
    val traceDir = trace?.parent
    if (traceDir != null) {
      // The temp zip is removed in the finally block even when zipping or saving fails.
      val traceZip = Files.createTempFile("trace", ".zip")
      try {
        TraceFiles.zipTrace(traceDir, traceZip)
        cache.saveFromPath(reviewId, "trace.zip", traceZip)
        stored += "trace.zip"
      } finally {
        Files.deleteIfExists(traceZip)
      }
    }

    // Chapters are only written when a recording exists, stored now or already as run.mp4.
    val hasRecording = recording != null || cache.list(reviewId).any { it.fileName.toString() == "run.mp4" }
    if (chapters.isNotEmpty() && hasRecording) {
      cache.saveBytes(reviewId, "chapters.json", Json.mapper.writeValueAsBytes(chapters))
      stored += "chapters.json"
    }

    // Every line as a seekable step (one-per-line, unlike the grouped chapters), written whenever there are any.
    val steps = buildSteps(lines, videoStart)
    if (steps.isNotEmpty()) {
      cache.saveBytes(reviewId, "steps.json", Json.mapper.writeValueAsBytes(steps))
    }

    // Recordings, traces, network logs and trace resources are deleted once stored.
    produced
      .filter {
        // Only regular files are deleted, so directories stay; resources are matched only under
        // the newest trace's folder.
        it.extension == "webm" || it.extension == "trace" || it.extension == "network" ||
          (traceDir != null && it.startsWith(traceDir.resolve("resources")))
      }
      .forEach { Files.deleteIfExists(it) }

    // steps.json is written but never listed in the stored files.
    return Kept(stored, chapters)
  }
}
