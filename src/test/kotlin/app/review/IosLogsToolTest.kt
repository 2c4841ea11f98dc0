/*
 * Tests IosLogsTool using providers built with java.lang.reflect.Proxy. One provider fails the
 * test on any call, which proves a blank device is refused first. The other answers only
 * fetchLogs, with 31 diagnostics and a raw log that carry secrets, so the tool's cap and scrubbing
 * can be checked.
 */
package app.review

import com.altatix.bugreview.test.ios.IosLogsResult
import com.altatix.bugreview.test.ios.IosRunState
import com.altatix.client.response.RunDiagnosticResponse
import com.altatix.client.Json
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.lang.reflect.Proxy
import java.nio.file.Path

class IosLogsToolTest {
    @Test
    fun `a missing device is refused before any logs are fetched`() = runBlocking {
        val provider = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IosEnvironmentProvider::class.java)) { _, m, _ ->
            fail("provider called: ${m.name}")
        } as IosEnvironmentProvider
        val tool = IosLogsTool(provider, IosRunState(provider, Path.of("shots")), { 0L })
        // A device of only blanks counts as missing.
        assertEquals("Invalid device", tool.execute(Json.mapper.readTree("""{"device":"  "}"""), ToolContext()).preview)
    }

    @Test
    fun `found diagnostics are scrubbed and listed up to 30`() = runBlocking {
        // 31 diagnostics, one more than the listing cap, each carrying a token value.
        val found = List(31) { RunDiagnosticResponse(kind = "crash", severity = "error", summary = "crash $it token=abc123") }
        val provider = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IosEnvironmentProvider::class.java)) { _, m, _ ->
            if (m.name == "fetchLogs") IosLogsResult(found, "password=hunter2") else fail("provider called: ${m.name}")
        } as IosEnvironmentProvider
        val out = IosLogsTool(provider, IosRunState(provider, Path.of("shots")), { 0L })
            .execute(Json.mapper.readTree("""{"device":"U1"}"""), ToolContext())
        // The preview counts all 31, including the one left out of the list.
        assertEquals("31 iOS issues", out.preview)
        // Only indices 0..29 are listed; the one left over is noted as stored in the run's
        // diagnostics.
        assertTrue("- [crash] crash 29 " in out.text && "crash 30" !in out.text && "(1 more stored in the run's diagnostics)" in out.text, out.text)
        // The token value is scrubbed from the listed summaries.
        assertFalse("abc123" in out.text, out.text)
    }
}
