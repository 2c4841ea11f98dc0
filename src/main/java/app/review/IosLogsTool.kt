/*
 * Collects diagnostics for one simulator through the `IosEnvironmentProvider`, passing
 * `nowMillis()` as the current time. The summary and detail of each diagnostic are redacted and
 * tagged with the optional case id. The results are appended to the shared `IosRunState`, along
 * with the redacted raw log. A listing capped at thirty entries is then wrapped by
 * `ContentWrapper` for the model.
 */
package app.review

import com.altatix.bugreview.test.ios.IosRunState
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * `ios_logs` — collect error/fault logs from a booted simulator plus any
 * matching `.ips` crash reports since the run started. Summaries, details
 * and the raw log are scrubbed through [Redactor] before reaching the
 * model. Found diagnostics are also stored in the shared [IosRunState].
 */
class IosLogsTool(
    private val bridge: IosEnvironmentProvider,
    private val runState: IosRunState,
    private val nowMillis: () -> Long,
) : AgentTool {

    override val name: String = "ios_logs"
    override val title: String = "Reading iOS simulator logs"
    override val description: String =
        "Read error/fault logs from a booted iOS simulator and matching .ips crash reports since the run started. Credentials are scrubbed."
    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("device", "Booted iOS simulator UDID.")
        .addStringProperty("bundle_id", "Optional bundle identifier or process name to filter simulator logs and crash reports.")
        .addStringProperty("case_id", "Optional QA case id (e.g. Q1) to attach found diagnostics to.")
        .required("device")
        .build()

    override suspend fun execute(input: JsonNode, context: ToolContext): ToolOutput {
        val device = input.path("device").asString("").trim()
        val bundleId = input.path("bundle_id").asString("").trim().takeIf { it.isNotEmpty() }
        val caseId = input.path("case_id").asString("").trim().takeIf { it.isNotEmpty() }
        // When the UDID is empty after trimming, the tool returns early, before any provider call
        // or change to the run state.
        if (device.isEmpty()) {
            return ToolOutput("Missing required `device` UDID.", "Invalid device")
        }

        val result = bridge.fetchLogs(device, bundleId, nowMillis())
        // A `caseId` already on a diagnostic takes precedence, and the input `case_id` only fills
        // in nulls.
        val diagnostics = result.diagnostics.map { diagnostic ->
            diagnostic.copy(
                caseId = diagnostic.caseId ?: caseId,
                summary = Redactor.sanitizeText(diagnostic.summary),
                detail = diagnostic.detail?.let(Redactor::sanitizeText),
            )
        }
        // Every redacted, case-tagged diagnostic is stored here, even though the text below shows
        // at most thirty of them.
        runState.appendDiagnostics(diagnostics)
        // A blank raw log is skipped, so no empty entry is added to the run state.
        if (result.rawLog.isNotBlank()) {
            runState.appendRawLog(Redactor.sanitizeText(result.rawLog))
        }

        val text = if (diagnostics.isEmpty()) {
            "No simulator error logs or crash reports found for $device since the run began."
        } else {
            buildString {
                appendLine("Found ${diagnostics.size} iOS diagnostic${if (diagnostics.size == 1) "" else "s"}:")
                // For example, with 45 diagnostics the first 30 are listed, followed by "(15 more
                // stored in the run's diagnostics)".
                diagnostics.take(30).forEach { diagnostic ->
                    appendLine("- [${diagnostic.kind}] ${diagnostic.summary}")
                }
                if (diagnostics.size > 30) {
                    appendLine("(${diagnostics.size - 30} more stored in the run's diagnostics)")
                }
            }.trimEnd()
        }
        // The text is wrapped under the "ios-logs" label, and the preview counts all diagnostics,
        // not just the ones listed.
        return ToolOutput(
            text = ContentWrapper.wrap(text, "ios-logs"),
            preview = "${diagnostics.size} iOS issue${if (diagnostics.size == 1) "" else "s"}",
        )
    }
}
