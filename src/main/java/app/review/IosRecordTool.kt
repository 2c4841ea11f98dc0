/*
 * Wraps iOS simulator video recording as an agent tool that the model calls with a start or stop
 * action. execute reads action, device and optional bundle_id from the JSON input and rejects a
 * blank device before looking at the action. On start it looks up the simulator's name and OS
 * version, registers the device with the shared IosRunState, then starts recording. On stop it
 * asks that same run state to finalize the recording, so a stop for a UDID with no recording
 * reports that nothing is active.
 */
package app.review

import com.altatix.bugreview.test.ios.IosRunState
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import java.nio.file.Path
import tools.jackson.databind.JsonNode

/**
 * Starts / stops video recording of a booted iOS simulator.
 */
class IosRecordTool(
    private val recorder: IosEnvironmentProvider,
    private val runState: IosRunState,
    private val outputDir: Path,
    private val outputDirProvider: () -> Path,
    private val labelProvider: () -> String,
) : AgentTool {

    override val name: String = "ios_record"
    override val title: String = "Recording iOS simulator"
    override val description: String =
        "Start or stop H.264 MP4 recording of a booted iOS simulator. Call with " +
            "action='start' before the first iOS case and action='stop' when done."
    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("action", "'start' or 'stop'.")
        .addStringProperty("device", "Booted iOS simulator UDID (from ios_devices).")
        .addStringProperty("bundle_id", "Optional app bundle identifier recorded as provenance.")
        .required("action", "device")
        .build()

    override suspend fun execute(input: JsonNode, context: ToolContext): ToolOutput {
        // Missing or blank input becomes an empty string, and case is ignored, so " Start "
        // matches "start" while a missing action falls to the invalid branch.
        val action = input.path("action").asString("").trim().lowercase()
        val device = input.path("device").asString("").trim()
        // A blank or absent bundle_id becomes null rather than an empty string.
        val bundleId = input.path("bundle_id").asString("").trim().ifEmpty { null }
        if (device.isEmpty()) {
            return ToolOutput("Missing required `device` UDID.", "Invalid device")
        }
        return when (action) {
            "start" -> {
                // Simulator metadata is best-effort; a lookup failure falls back to the raw UDID.
                val sim = runCatching { recorder.environment(outputDirProvider(), bundleId).simulators
                    .firstOrNull { it.udid == device } }.getOrNull()
                val label = sim?.name ?: device
                // The step name is read from labelProvider on every start, so each recording is
                // tagged with the label current at that moment.
                runState.activateDevice(
                    udid = device,
                    name = label,
                    runtime = sim?.osVersion,
                    bundleId = bundleId,
                    stepName = labelProvider(),
                )
                // Video goes to the fixed outputDir, while the metadata lookup above uses
                // outputDirProvider's current value.
                val handle = runState.startRecording(device, outputDir)
                ToolOutput(
                    "Recording started on $device (pid ${handle.pid}). " +
                        "Announce `Checking Q<n>` before each case so chapters align.",
                    "Recording started",
                )
            }
            "stop" -> {
                val artifact = runState.stopRecording(device)
                // A null artifact means the run state held no recording for this UDID.
                if (artifact != null) {
                    ToolOutput("Recording stopped and finalized for $device.", "Recording stopped")
                } else {
                    ToolOutput("No active recording for $device.", "Not recording")
                }
            }
            else -> ToolOutput("action must be 'start' or 'stop'.", "Invalid action")
        }
    }
}
