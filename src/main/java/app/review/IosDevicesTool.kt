/*
 * Reports the state of the iOS simulator tooling to the agent. `execute` reads an optional
 * `bundle_id`, asks the `IosEnvironmentProvider` about the current workspace path, and turns the
 * answer into a text summary plus a short preview. If the provider reports the tooling as
 * unavailable, its reason (or a default sentence) is returned in place of the summary.
 */
package app.review

import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode
import java.nio.file.Path

/**
 * `ios_devices` — inspect booted simulators, Maestro availability, app
 * install status and workspace flows.
 *
 * Returns a prose summary carrying the UDIDs of the booted simulators.
 */
class IosDevicesTool(
    private val bridge: IosEnvironmentProvider,
    private val workspaceProvider: () -> Path,
) : AgentTool {

    override val name: String = "ios_devices"
    override val title: String = "Listing iOS simulators"
    override val description: String =
        "List booted iOS simulators, Maestro availability, app install status (when bundle_id is given), and existing .maestro YAML flows."
    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty(
            "bundle_id",
            "Optional iOS bundle identifier (e.g. com.example.App) to check whether it is installed on each simulator.",
        )
        .build()

    override suspend fun execute(input: JsonNode, context: ToolContext): ToolOutput {
        // A missing, empty or whitespace-only `bundle_id` becomes null, so the provider is asked
        // without a bundle.
        val bundleId = input.path("bundle_id").asString("").trim().takeIf { it.isNotEmpty() }
        // `workspaceProvider` is invoked on every call, so the path is resolved afresh each time
        // rather than fixed at construction.
        val environment = bridge.environment(workspaceProvider(), bundleId)
        if (!environment.available) {
            val message = environment.reason ?: "iOS Simulator tooling is unavailable on this machine."
            return ToolOutput(message, "Unavailable")
        }

        return ToolOutput(
            text = buildString {
                if (environment.simulators.isEmpty()) {
                    appendLine("No booted iOS simulator found. Boot one in Xcode or via `xcrun simctl boot <udid>`.")
                } else {
                    appendLine("Booted iOS simulators:")
                    environment.simulators.forEach { sim ->
                        val os = sim.osVersion?.let { " · iOS $it" } ?: ""
                        // `appInstalled` is tri-state; null adds no suffix, so the line shows only
                        // the UDID, the name and any OS version.
                        val installed = when (sim.appInstalled) {
                            true -> " · app installed"
                            false -> " · app NOT installed"
                            null -> ""
                        }
                        // For example: `- <udid> (<name> · iOS <version> · app installed)`.
                        appendLine("- ${sim.udid} (${sim.name}$os$installed)")
                    }
                }
                // The Maestro line is always written, even when no simulator is booted.
                appendLine(
                    if (environment.maestroInstalled) "Maestro installed: yes"
                    else "Maestro installed: no (install from Find Bugs or `wtfcode find-bugs install maestro`)",
                )
                if (environment.flows.isNotEmpty()) {
                    appendLine("Workspace Maestro flows:")
                    environment.flows.forEach { appendLine("- $it") }
                }
            }.trimEnd(),
            preview = "${environment.simulators.size} booted simulator${if (environment.simulators.size == 1) "" else "s"}",
        )
    }
}
