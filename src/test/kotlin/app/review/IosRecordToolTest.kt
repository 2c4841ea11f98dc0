/*
 * Checks IosRecordTool's refusals with a provider that fails on any call. A blank device, an
 * action other than start or stop, and a stop while nothing is recording are all answered without
 * reaching the simulator.
 */
package app.review

import com.altatix.bugreview.test.ios.IosRunState
import com.altatix.client.Json
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.lang.reflect.Proxy
import java.nio.file.Path

class IosRecordToolTest {
    // The input errors come before the simulator is touched: any call to it fails the test.
    private val provider = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IosEnvironmentProvider::class.java)) { _, m, _ ->
        fail("provider called: ${m.name}")
    } as IosEnvironmentProvider
    private val tool = IosRecordTool(provider, IosRunState(provider, Path.of("shots")), Path.of("out"), { Path.of("out") }, { "step" })

    private fun run(json: String) = runBlocking { tool.execute(Json.mapper.readTree(json), ToolContext()) }

    @Test
    fun `a missing device or an unknown action is refused`() {
        // The device is checked before the action: pause is also invalid, yet the preview names
        // the device.
        assertEquals("Invalid device", run("""{"action":"pause","device":" "}""").preview)
        val bad = run("""{"action":"pause","device":"U1"}""")
        // Both the text and the preview are compared as one pair.
        assertEquals("action must be 'start' or 'stop'." to "Invalid action", bad.text to bad.preview)
    }

    @Test
    fun `a stop with nothing recording says so without touching the simulator`() {
        // The action is trimmed and matched regardless of case. The new run state has no recording
        // for U1, so the stop is answered from that state alone.
        assertEquals("No active recording for U1." to "Not recording", run("""{"action":" STOP ","device":"U1"}""").let { it.text to it.preview })
    }
}
