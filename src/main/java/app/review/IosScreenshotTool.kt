/*
 * Exposes an agent tool that screenshots a booted iOS simulator and reports the outcome as text.
 * execute reads the device UDID and an optional label from the JSON input, then looks up simulator
 * details through the environment provider. It marks the device active in the shared run state
 * under the current step name. It then asks that run state to capture the image under a fresh id.
 */
package app.review

import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolEffect
import com.altatix.ai.agent.ToolResult
import com.altatix.bugreview.test.ios.IosRunState
import com.altatix.bugreview.test.ios.IosSimulatorInfo
import dev.langchain4j.agent.tool.ToolSpecification
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import java.nio.file.Path
import java.util.UUID
import tools.jackson.databind.JsonNode

class IosScreenshotTool(
    private val store: IosEnvironmentProvider,
    private val runState: IosRunState,
    private val screenshotDirProvider: () -> Path,
    private val stepNameProvider: () -> String,
) : AgentTool {
    override val name: String = "ios_screenshot"

    override val title: String = "Capturing iOS screenshot"

    override val description: String =
        "Capture a screenshot of a booted iOS simulator and attach it to the current QA case step filmstrip."

    /**
     * Only "device" is required; execute still checks it itself, because the input is not
     * guaranteed to follow the schema.
     */
    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("device", "Booted iOS simulator UDID.")
        .addStringProperty("label", "Short label describing the screen state shown.")
        .required("device")
        .build()

    override suspend fun execute(
        input: JsonNode,
        context: ToolContext,
    ): ToolOutput {
        val device = input.path("device").asString("").trim()
        // A blank or absent label becomes "iOS screen", so the reply always names the shot.
        val label = input.path("label").asString("").trim().ifEmpty { "iOS screen" }
        // An empty UDID after trimming returns an error output before the run state is touched.
        if (device.isEmpty()) {
            return ToolOutput("Missing required `device` UDID.", "Invalid device")
        }
        // Simulator details are optional; a failed lookup falls back to the bare UDID.
        val simulatorInfo = runCatching {
            val screenshotDir = screenshotDirProvider()
            store.environment(screenshotDir, null).simulators.firstOrNull { it.udid == device }
        }.getOrNull()
        // The device is activated before capture; with no matching simulator, the UDID serves as
        // the name and the runtime is null.
        runState.activateDevice(
            udid = device,
            name = simulatorInfo?.name ?: device,
            runtime = simulatorInfo?.osVersion,
            stepName = stepNameProvider(),
        )
        // A random UUID gives each capture a distinct id, even when the same device is captured
        // repeatedly.
        val id = "ios-shot-${UUID.randomUUID()}"
        val path = runState.captureScreenshot(device, id)
        // A null path from captureScreenshot yields a "Not saved" result rather than an exception.
        return if (path != null) {
            ToolOutput("Saved screenshot '$label' ($path) from $device.", "Screenshot saved")
        } else {
            ToolOutput("Screenshot captured from $device but could not be stored.", "Not saved")
        }
    }
}
