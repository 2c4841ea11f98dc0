/*
 * Checks IosMaestroFlowTool's input checks and how it scrubs a failed flow's summary. The shared
 * provider fails on any call, so every refusal must happen before the simulator is reached. The
 * tool's third constructor argument gives the workspace folder, and null there means there is no
 * workspace.
 */
package app.review

import com.altatix.bugreview.test.ios.IosFlowOutcome
import com.altatix.bugreview.test.ios.IosRunState
import com.altatix.client.Json
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.lang.reflect.Proxy
import java.nio.file.Path

class IosMaestroFlowToolTest {
    // The input errors come before the simulator is touched: any call to it fails the test.
    private val provider = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IosEnvironmentProvider::class.java)) { _, m, _ ->
        fail("provider called: ${m.name}")
    } as IosEnvironmentProvider
    /**
     * The workspace is the current folder.
     */
    private val tool = IosMaestroFlowTool(provider, IosRunState(provider, Path.of("shots")), { Path.of(".") }, { "step" })

    private fun run(json: String) = runBlocking { tool.execute(Json.mapper.readTree(json), ToolContext()) }

    @Test
    fun `a missing device, or neither flow nor yaml, is refused`() {
        // Without a device, the request is refused even though a flow is named.
        assertEquals("Invalid device", run("""{"flow":"a.yaml"}""").preview)
        // A blank flow and an empty yaml both count as missing, and the answer names both fields.
        val none = run("""{"device":"U1","flow":" ","yaml":""}""")
        assertEquals("Missing flow", none.preview)
        assertTrue("`flow`" in none.text && "`yaml`" in none.text)
        val noWorkspace = IosMaestroFlowTool(provider, IosRunState(provider, Path.of("shots")), { null }, { "step" })
        // The workspace is checked before the device: this empty request has no device, yet it is
        // answered "No workspace".
        assertEquals("No workspace", runBlocking { noWorkspace.execute(Json.mapper.readTree("{}"), ToolContext()) }.preview)
    }

    @Test
    fun `a failed flow's summary is sanitized in the answer as in its diagnostic`() {
        // This provider answers runFlow with a failed outcome and returns null for any other call.
        val failing = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IosEnvironmentProvider::class.java)) { _, m, _ ->
            if (m.name == "runFlow") IosFlowOutcome(false, "Login failed with password=hunter2") else null
        } as IosEnvironmentProvider
        val out = runBlocking {
            IosMaestroFlowTool(failing, IosRunState(failing, Path.of("shots")), { Path.of(".") }, { "step" })
                .execute(Json.mapper.readTree("""{"device":"U1","flow":"a.yaml"}"""), ToolContext())
        }
        assertEquals("Flow failed", out.preview)
        // The summary's words are kept, but the password value is removed.
        assertTrue("Login failed" in out.text && "hunter2" !in out.text, out.text)
    }
}
