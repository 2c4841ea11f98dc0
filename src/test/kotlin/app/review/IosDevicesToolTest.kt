/*
 * Drives the served iOS tools end to end against SimulatedIos, in one session through postTool. It
 * lists devices and workspace flows, starts a recording, runs a flow, refuses a path outside the
 * workspace, takes a screenshot, reads logs and stops the recording. It then counts the files
 * saved under the data folder. The calls share one app, so their order matters.
 */
package app.review

import app.review.stubs.SimulatedIos
import com.altatix.client.Json
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries

class IosDevicesToolTest {
    @Test
    fun `the start's iOS tools list the simulator and flows, record, run a flow, shoot and read logs`(
        @TempDir folder: Path,
        @TempDir data: Path,
    ) {
        Files.createDirectories(folder.resolve(".maestro"))
        // A Maestro flow with an appId header and two steps, which come back later as [OK] step
        // lines.
        Files.writeString(folder.resolve(".maestro/login.yaml"), "appId: com.example.app\n---\n- launchApp\n- tapOn: \"Log in\"\n")
        val app = serve(ReviewApp(folder, data, emptyMap()), 0)
        // Each call sends the simulator's UDID as device. Extra fields start with a comma, so they
        // can be appended inside the JSON.
        val call = { tool: String, args: String -> postTool(app.address.port, tool, "{\"device\":\"${SimulatedIos.UDID}\"$args}") }
        try {
            val devices = call("ios_devices", "")["text"].asString()
            assertTrue("- ${SimulatedIos.UDID} (" in devices && "Maestro installed: yes" in devices, devices)
            // Flows are listed by workspace-relative path, at the end of the text.
            assertTrue(devices.endsWith("Workspace Maestro flows:\n- .maestro/login.yaml"), devices)
            assertEquals("Recording started", call("ios_record", ",\"action\":\"start\"")["preview"].asString())
            val flow = call("ios_run_flow", ",\"flow\":\".maestro/login.yaml\"")
            assertEquals("Flow passed", flow["preview"].asString())
            assertTrue("Steps:\n- [OK] launchApp\n- [OK] tapOn: \"Log in\"" in flow["text"].asString(), flow["text"].asString())
            // A flow path that climbs out of the workspace is blocked.
            assertEquals("Blocked", call("ios_run_flow", ",\"flow\":\"../login.yaml\"")["preview"].asString())
            assertEquals("Screenshot saved", call("ios_screenshot", ",\"label\":\"home\"")["preview"].asString())
            assertEquals("0 iOS issues", call("ios_logs", "")["preview"].asString())
            assertEquals("Recording stopped", call("ios_record", ",\"action\":\"stop\"")["preview"].asString())
            // One recording between start and stop.
            assertEquals(1, data.resolve("ios/recordings").listDirectoryEntries("*.mp4").size)
            // The test expects two PNGs here after a single ios_screenshot call.
            assertEquals(2, data.resolve("ios/screenshots").listDirectoryEntries("*.png").size)
        } finally {
            app.stop(0)
        }
    }
}
