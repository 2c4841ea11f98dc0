/*
 * Checks that diagnostics are read from the trace and network entries of a trace zip and matched
 * to the run's log lines. Each timed entry takes its case from the latest log line at or before
 * it, and its video second from the offset to the Start video line. Secrets in query strings and
 * text become [left out]. Entries without a time come last with no case.
 */
package app.review

import com.altatix.client.response.DraftLogLine
import com.altatix.client.response.RunDiagnosticResponse
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.*
import java.util.zip.*

class TraceLogParserTest {
    @TempDir
    lateinit var dir: Path

    private val lines = listOf(
        DraftLogLine(1, "browser", "Start video", 1_000_500),
        DraftLogLine(2, "browser", "open", 1_001_000, requirement = "R1.2"),
        DraftLogLine(3, "browser", "pay", 1_002_500, requirement = "Q2"),
    )

    @Test
    fun `console, page and request errors come out in time order, redacted, with their case and video time`() {
        val file = dir.resolve("t.zip")
        ZipOutputStream(Files.newOutputStream(file)).use { z ->
            z.putNextEntry(ZipEntry("0.trace"))
            // Monotonic times are turned into wall time with the context-options pair, so 1250.7
            // becomes 1_000_000 + 1200.7. The plain log and the blank warning yield nothing.
            z.write("""
                {"type":"context-options","wallTime":1000000,"monotonicTime":50.0}
                {"type":"console","messageType":"log","text":"hello","time":100}
                {"type":"console","messageType":"warning","text":"late"}
                {"type":"console","messageType":"error","text":"Failed token=abc\nat x","time":1250.7}
                {"type":"console","messageType":"warning","text":"  ","time":1300}
                {"type":"event","method":"pageError","params":{"error":{"message":"","value":"Boom","stack":"Error: Boom\n at f"}},"wallTime":1003000}
            """.trimIndent().toByteArray())
            z.putNextEntry(ZipEntry("0.network"))
            // A request with no method reads as GET. The first start time is second 1002, that is
            // 1_002_000 ms, and status 200 yields nothing.
            z.write("""
                {"snapshot":{"request":{"url":"https://app.test/api?key=1"},"response":{"status":404,"statusText":"Not Found"},"startedDateTime":"1970-01-01T00:16:42Z"}}
                {"snapshot":{"request":{"method":"POST","url":"https://app.test/pay"},"response":{"status":0}},"time":2150}
                {"snapshot":{"request":{"url":"https://app.test/ok"},"response":{"status":200}}}
            """.trimIndent().toByteArray())
        }
        assertEquals(
            listOf(
                RunDiagnosticResponse("R1", "console_error", "error", 1_001_200, 0.7, "Failed token=[left out]", "Failed token=[left out]\nat x"),
                RunDiagnosticResponse("R1", "network_error", "warning", 1_002_000, 1.5, "GET https://app.test/api?key=[left out] -> 404", "Not Found", "https://app.test/api?key=[left out]", 404),
                RunDiagnosticResponse("R1", "network_error", "error", 1_002_100, 1.6, "POST https://app.test/pay failed", null, "https://app.test/pay", 0),
                RunDiagnosticResponse("Q2", "page_error", "error", 1_003_000, 2.5, "Boom", "Error: Boom\n at f"),
                RunDiagnosticResponse(null, "console_error", "warning", null, null, "late"),
            ),
            TraceLogParser.extractDiagnostics(file, lines),
        )
        // A missing zip gives an empty list rather than an error.
        assertEquals(emptyList<RunDiagnosticResponse>(), TraceLogParser.extractDiagnostics(dir.resolve("none.zip"), lines))
    }

    @Test
    fun `merged diagnostics drop repeats by their redacted summary and keep a case already set`() {
        val failed = RunDiagnosticResponse(kind = "network_error", severity = "error", at = 1_001_500, summary = "GET /a?token=1 -> 500", url = "/a?token=1", status = 500)
        val crash = RunDiagnosticResponse("Q9", "crash", "error", 900, summary = "died")
        // The second copy redacts to the same summary as the first, so it is dropped. The kept one
        // takes R1 and 1.0 s from its time 1_001_500. The crash keeps its case Q9 and comes first
        // at time 900.
        assertEquals(
            listOf(
                crash,
                failed.copy(caseId = "R1", videoSec = 1.0, summary = "GET /a?token=[left out] -> 500", url = "/a?token=[left out]"),
            ),
            TraceLogParser.mergeDiagnostics(listOf(failed), listOf(failed.copy(summary = "GET /a?token=2 -> 500"), crash), lines),
        )
    }
}
