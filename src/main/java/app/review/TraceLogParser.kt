/*
 * Scans a zipped trace archive for browser console errors and warnings, page errors and failed
 * network requests, and turns each into a RunDiagnosticResponse with a wall-clock time, a chapter
 * id and an offset into the run video. extractDiagnostics reads every ".trace" entry first, then
 * every ".network" entry. The last context wall and monotonic times seen in the trace pass stay in
 * effect for the network pass. mergeDiagnostics combines browser and Android lists, dropping
 * duplicates and filling in missing chapter and video fields. Both build their chapter lookup from
 * the same log lines and cap output at MAX_PLAYWRIGHT_DIAGNOSTICS.
 */
package app.review

import com.altatix.bugreview.test.RunChapters
import com.altatix.client.Json
import com.altatix.client.response.DraftLogLine
import com.altatix.client.response.RunDiagnosticResponse
import java.io.IOException
import java.nio.file.Path
import java.time.Instant
import java.util.zip.ZipFile
import tools.jackson.core.JacksonException
import tools.jackson.databind.node.ObjectNode

object TraceLogParser {

    /**
     * Shared cap across console, page and network diagnostics, so a busy trace pass can leave no
     * room for network entries.
     */
    private const val MAX_PLAYWRIGHT_DIAGNOSTICS = 200
    private const val HTTP_CLIENT_ERROR_MIN = 400
    private const val HTTP_SERVER_ERROR_MIN = 500

    fun extractDiagnostics(
        path: Path,
        lines: List<DraftLogLine> = emptyList(),
        videoStart: Long? = null,
    ): List<RunDiagnosticResponse> {
        // An explicit videoStart wins; otherwise the start is looked up in the log lines, and it
        // may still be null, making every videoSec null.
        val videoStartEpoch = videoStart ?: RunChapters.findVideoStart(lines)
        val chapterIndex = buildChapterIndex(lines)
        val result = mutableListOf<RunDiagnosticResponse>()
        // These two are set by "context-options" events and read by every later event, including
        // those in the network pass, so entry order matters.
        var contextWallTime: Long? = null
        var contextMonotonicTime: Double? = null

        try {
            // An IOException anywhere, which includes a zip that cannot be opened, discards
            // everything parsed so far and yields an empty list.
            ZipFile(path.toFile()).use { file ->
                val entries = file.entries().toList()

                for (entry in entries) {
                    if (entry.isDirectory || !entry.name.endsWith(".trace")) continue
                    file.getInputStream(entry).bufferedReader().useLines { sequence ->
                        for (line in sequence) {
                            val event = parseJsonObject(line) ?: continue
                            // A missing "type" reads as an empty string, which matches no branch,
                            // so such events are skipped.
                            when (event.path("type").asString("")) {
                                "context-options" -> {
                                    val wallTime = event.path("wallTime")
                                    if (wallTime.isNumber) {
                                        contextWallTime = wallTime.longValue()
                                    }
                                    val monotonicTime = event.path("monotonicTime")
                                    if (monotonicTime.isNumber) {
                                        contextMonotonicTime = monotonicTime.doubleValue()
                                    }
                                }
                                "console" -> {
                                    val type = event.path("messageType").asString("")
                                    // Only "error" and "warning" console messages are kept; info,
                                    // log and debug output is ignored.
                                    if (type != "error" && type != "warning") continue
                                    val text = event.path("text").asString("").trim()
                                    // Once the cap is reached, later console messages are skipped
                                    // but the loop keeps running so context times still update.
                                    if (text.isEmpty() || result.size >= MAX_PLAYWRIGHT_DIAGNOSTICS) continue
                                    val at =
                                        resolveWallTime(
                                            event = event,
                                            contextWallTime = contextWallTime,
                                            contextMonotonicTime = contextMonotonicTime,
                                        )
                                    val sanitizedText = Redactor.sanitizeText(text)
                                    val caseId = findChapterAt(chapterIndex, at)
                                    val severity = if (type == "error") "error" else "warning"
                                    val videoSec = elapsedSeconds(videoStartEpoch, at)
                                    // The summary is the first line cut to 240 characters. A
                                    // non-empty text always yields at least one line, so first()
                                    // cannot fail.
                                    val summary = sanitizedText.lineSequence().first().take(240)
                                    // The full text is kept as detail only when the summary lost
                                    // something: for example, a 300-character single line or a
                                    // two-line message; a short one-liner gets null.
                                    val detail = sanitizedText.takeIf {
                                        it.length > 240 || it.contains('\n')
                                    }
                                    result +=
                                        RunDiagnosticResponse(
                                            caseId = caseId,
                                            kind = "console_error",
                                            severity = severity,
                                            at = at,
                                            videoSec = videoSec,
                                            summary = summary,
                                            detail = detail,
                                        )
                                }
                                "event" -> {
                                    if (event.path("method").asString("") != "pageError" ||
                                        result.size >= MAX_PLAYWRIGHT_DIAGNOSTICS
                                    ) {
                                        continue
                                    }
                                    val error = event.path("params").path("error")
                                    val message =
                                        error.path("message").asString("").ifBlank {
                                            error.path("value").asString("")
                                        }.trim()
                                    if (message.isEmpty()) continue
                                    val at =
                                        resolveWallTime(
                                            event = event,
                                            contextWallTime = contextWallTime,
                                            contextMonotonicTime = contextMonotonicTime,
                                        )
                                    val sanitizedText = Redactor.sanitizeText(message)
                                    val stackText =
                                        error.path("stack").asString("").takeIf(String::isNotBlank)
                                            ?.let(Redactor::sanitizeText)
                                    val caseId = findChapterAt(chapterIndex, at)
                                    val videoSec = elapsedSeconds(videoStartEpoch, at)
                                    val summary = sanitizedText.lineSequence().first().take(240)
                                    // A non-blank stack trace always becomes the detail; otherwise
                                    // the same 240-character or multi-line rule as console
                                    // messages applies.
                                    val detail =
                                        stackText
                                            ?: sanitizedText.takeIf {
                                                it.length > 240 || it.contains('\n')
                                            }
                                    result +=
                                        RunDiagnosticResponse(
                                            caseId = caseId,
                                            kind = "page_error",
                                            severity = "error",
                                            at = at,
                                            videoSec = videoSec,
                                            summary = summary,
                                            detail = detail,
                                        )
                                }
                            }
                        }
                    }
                }

                for (entry in entries) {
                    if (entry.isDirectory || !entry.name.endsWith(".network")) continue
                    file.getInputStream(entry).bufferedReader().useLines { sequence ->
                        for (line in sequence) {
                            // Unlike the trace pass, reaching the cap stops reading this entry,
                            // though later ".network" entries are still opened.
                            if (result.size >= MAX_PLAYWRIGHT_DIAGNOSTICS) break
                            val event = parseJsonObject(line) ?: continue
                            val snapshot = event.path("snapshot")
                            val url = snapshot.path("request").path("url").asString("")
                            if (url.isBlank()) continue
                            // A missing response or status reads as 0 and is treated as a request
                            // that never completed.
                            val status = snapshot.path("response").path("status").asInt(0)
                            // Statuses 1..399 are successful; 0 means the request never completed.
                            if (status in 1..HTTP_CLIENT_ERROR_MIN - 1) continue
                            val method = snapshot.path("request").path("method").asString("GET")
                            val safeUrl = Redactor.sanitizeUrl(url)
                            // The "startedDateTime" ISO-8601 string is preferred; if it is blank
                            // or fails to parse, the time falls back to the event's own timing
                            // fields.
                            val at =
                                snapshot.path("startedDateTime").asString("").takeIf(String::isNotBlank)
                                    ?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
                                    ?: resolveWallTime(
                                        event = event,
                                        contextWallTime = contextWallTime,
                                        contextMonotonicTime = contextMonotonicTime,
                                    )
                            val caseId = findChapterAt(chapterIndex, at)
                            val videoSec = elapsedSeconds(videoStartEpoch, at)
                            val statusText =
                                snapshot.path("response").path("statusText").asString("")
                                    .takeIf(String::isNotBlank)
                            // For example, 0 or 503 gives "error", while 404 gives "warning".
                            val severity = if (status == 0 || status >= HTTP_SERVER_ERROR_MIN) "error" else "warning"
                            // For example, a 404 GET gives "GET <url> -> 404", while status 0
                            // gives "GET <url> failed".
                            val summary =
                                if (status == 0) {
                                    "$method $safeUrl failed"
                                } else {
                                    "$method $safeUrl -> $status"
                                }.take(240)
                            result +=
                                RunDiagnosticResponse(
                                    caseId = caseId,
                                    kind = "network_error",
                                    severity = severity,
                                    at = at,
                                    videoSec = videoSec,
                                    summary = summary,
                                    detail = statusText,
                                    url = safeUrl,
                                    status = status,
                                )
                        }
                    }
                }
            }
        } catch (e: IOException) {
            return emptyList()
        }

        // Entries without a time sort after all timed ones; the stable sort keeps their original
        // order.
        return result.sortedWith(compareBy { diagnostic -> diagnostic.at ?: Long.MAX_VALUE })
    }

    fun mergeDiagnostics(
        browser: List<RunDiagnosticResponse>,
        android: List<RunDiagnosticResponse>,
        lines: List<DraftLogLine> = emptyList(),
        videoStart: Long? = null,
    ): List<RunDiagnosticResponse> {
        val videoStartEpoch = videoStart ?: RunChapters.findVideoStart(lines)
        val chapterIndex = buildChapterIndex(lines)
        // Two diagnostics count as duplicates when kind, summary after Redactor.sanitizeText and
        // status all match; the first one seen is kept.
        val seen = mutableSetOf<Triple<String, String, Int?>>()
        val result = mutableListOf<RunDiagnosticResponse>()
        // Browser entries come first, so on a duplicate the browser copy wins over the Android
        // one.
        for (diagnostic in browser + android) {
            val sanitizedSummary = Redactor.sanitizeText(diagnostic.summary)
            val key = Triple(diagnostic.kind, sanitizedSummary, diagnostic.status)
            if (!seen.add(key)) continue
            // Values already present on the diagnostic are kept; only missing chapter ids and
            // video offsets are derived from this call's log lines.
            val caseId = diagnostic.caseId ?: findChapterAt(chapterIndex, diagnostic.at)
            val videoSec = diagnostic.videoSec ?: elapsedSeconds(videoStartEpoch, diagnostic.at)
            result +=
                diagnostic.copy(
                    caseId = caseId,
                    videoSec = videoSec,
                    summary = sanitizedSummary,
                    detail = diagnostic.detail?.let(Redactor::sanitizeText),
                    url = diagnostic.url?.let(Redactor::sanitizeUrl),
                )
            // Checked after adding, so the result holds at most MAX_PLAYWRIGHT_DIAGNOSTICS
            // entries.
            if (result.size >= MAX_PLAYWRIGHT_DIAGNOSTICS) break
        }
        return result.sortedWith(compareBy { diagnostic -> diagnostic.at ?: Long.MAX_VALUE })
    }

    /**
     * Blank lines, malformed JSON and JSON that is not an object, such as an array, all return
     * null, so callers just skip the line.
     */
    private fun parseJsonObject(text: String): ObjectNode? {
        if (text.isBlank()) return null
        return try {
            Json.mapper.readTree(text) as? ObjectNode
        } catch (e: JacksonException) {
            null
        }
    }

    // Uses the event's own wall time, else offsets the context wall time by the monotonic delta.
    private fun resolveWallTime(
        event: ObjectNode,
        contextWallTime: Long?,
        contextMonotonicTime: Double?,
    ): Long? {
        val wallTime = event.path("wallTime")
        if (wallTime.isNumber) return wallTime.longValue()
        val eventTime = event.path("time")
        if (!eventTime.isNumber) return null
        val monotonic = eventTime.doubleValue()
        // For example, context wall 10_000 and monotonic 500.0 with event time 1_750.5 gives a
        // delta of 1_250.5, truncated to 1_250, so the result is 11_250.
        val wall = contextWallTime ?: return null
        val baseMono = contextMonotonicTime ?: return null
        val delta = monotonic - baseMono
        return wall + delta.toLong()
    }

    private fun elapsedSeconds(
        videoStart: Long?,
        at: Long?,
    ): Double? {
        // Events before the video starts get no offset: with start 10_000, a time of 9_999 gives
        // null, and 12_500 gives 2.5 seconds.
        if (videoStart == null || at == null || at < videoStart) return null
        return (at - videoStart).toDouble() / 1000.0
    }

    private fun buildChapterIndex(lines: List<DraftLogLine>): List<Pair<Long, String>> {
        val chapters = mutableListOf<Pair<Long, String>>()
        var current: String? = null
        for (line in lines) {
            // A requirement like "Q3.2" gives "Q3", while one whose prefix does not start with Q
            // or R gives null and is ignored.
            val caseId = line.requirement?.substringBefore('.')?.takeIf { it.startsWith("Q") || it.startsWith("R") }
            // A chapter is recorded only when the id changes, so returning to an earlier id later
            // adds a new entry at that later time.
            if (caseId != null && caseId != current) {
                chapters += line.at to caseId
                current = caseId
            }
        }
        // Sorted so findChapterAt can binary-search; the stable sort keeps entries with equal
        // times in log order.
        return chapters.sortedBy { it.first }
    }

    private fun findChapterAt(
        chapterIndex: List<Pair<Long, String>>,
        at: Long?,
    ): String? {
        // Finds the last chapter starting at or before the time. For example, with [(100, "Q1"),
        // (300, "R2")], time 250 gives "Q1", time 300 gives "R2" and time 50 gives null.
        if (at == null || chapterIndex.isEmpty()) return null
        var low = 0
        var high = chapterIndex.lastIndex
        var result = -1
        while (low <= high) {
            // The unsigned shift halves the sum without going negative even if low + high
            // overflows.
            val mid = (low + high) ushr 1
            if (chapterIndex[mid].first <= at) {
                result = mid
                low = mid + 1
            } else {
                high = mid - 1
            }
        }
        return if (result >= 0) chapterIndex[result].second else null
    }

}
