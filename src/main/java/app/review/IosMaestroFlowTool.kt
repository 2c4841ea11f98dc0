/*
 * Runs a Maestro flow, given as a workspace file or as inline YAML, on one iOS simulator and turns
 * the outcome into a text report. execute checks the input, looks up the simulator's name, and
 * marks the device active in the shared IosRunState. It then asks the IosEnvironmentProvider to
 * run the flow. If the run is not blocked, it captures a screenshot, attaches the JUnit XML and,
 * on failure, appends one diagnostic, in that order, before building the sanitized report.
 */
package app.review

import com.altatix.bugreview.test.ios.IosRunState
import com.altatix.client.response.RunDiagnosticResponse

import dev.langchain4j.model.chat.request.json.JsonObjectSchema

import java.nio.file.Path
import java.util.UUID

import tools.jackson.databind.JsonNode

class IosMaestroFlowTool(
    private val runner: IosEnvironmentProvider,
    private val runState: IosRunState,
    private val workspaceProvider: () -> Path?,
    private val runLabelProvider: () -> String,
) : AgentTool {

    override val name: String = "ios_run_flow"
    override val title: String = "Running iOS Maestro flow"
    override val description: String = "Run a workspace Maestro YAML file (`flow`) or inline Maestro YAML (`yaml`) on a booted iOS simulator. Captures a step screenshot, parses JUnit assertions, and records failures."

    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("device", "Booted iOS simulator UDID.")
        .addStringProperty("flow", "Optional workspace-relative path to a Maestro YAML file (e.g. .maestro/checkout.yaml).")
        .addStringProperty("yaml", "Optional inline Maestro YAML flow when no saved flow file is used.")
        .addStringProperty("case_id", "Optional QA case id (e.g. Q1) for attaching diagnostics.")
        .required("device")
        .build()

    /**
     * Returns early with a message and a short title, without touching runState, when there is no
     * workspace, no device, or neither flow nor yaml; if both flow and yaml are given, both are
     * passed on to runFlow.
     */
    override suspend fun execute(input: JsonNode, context: ToolContext): ToolOutput {
        val workspacePath = workspaceProvider() ?: return ToolOutput("No open workspace folder.", "No workspace")
        val device = input.path("device").asString("").trim()
        // Blank or whitespace-only values become null, so a flow of "  " counts as absent.
        val flow = input.path("flow").asString("").trim().takeIf { it.isNotEmpty() }
        val yaml = input.path("yaml").asString("").trim().takeIf { it.isNotEmpty() }
        val caseId = input.path("case_id").asString("").trim().takeIf { it.isNotEmpty() }

        if (device.isEmpty()) return ToolOutput("Missing required `device` UDID.", "Invalid device")
        if (flow == null && yaml == null) {
            return ToolOutput(
                "Provide either `flow` (workspace path) or `yaml` (inline Maestro YAML).",
                "Missing flow",
            )
        }

        // Simulator details are optional: a failed lookup falls back to the raw UDID.
        val simulator = runCatching { runner.environment(workspacePath, null).simulators.firstOrNull { it.udid == device } }
            .getOrNull()
        // Falls back to the UDID both when the lookup throws and when no listed simulator has that
        // UDID.
        val simulatorName = simulator?.name ?: device

        runState.activateDevice(
            udid = device,
            name = simulatorName,
            runtime = simulator?.osVersion,
            stepName = runLabelProvider(),
        )

        val outcome = runner.runFlow(workspacePath, device, flow, yaml)
        // A blocked run returns after runState.activateDevice but before any screenshot, JUnit XML or
        // diagnostics are recorded.
        outcome.blockedReason?.let { reason ->
            return ToolOutput(reason, "Blocked")
        }

        // A screenshot failure is swallowed so the flow result is still reported, and the random
        // UUID gives each capture a distinct name.
        runCatching { runState.captureScreenshot(device, "ios-flow-${UUID.randomUUID()}") }
        // This call is outside runCatching, so an exception here escapes execute.
        runState.attachJunitXml(outcome.junitXml)

        if (!outcome.passed) {
            val detail = outcome.failureDetail?.let { Redactor.sanitizeText(it) }
            // Only failed flows add a diagnostic. `summary` is truncated to 240 characters after
            // sanitizing, and `detail` stays null when there is no failure detail.
            runState.appendDiagnostics(
                listOf(
                    RunDiagnosticResponse(
                        caseId = caseId,
                        kind = "maestro_failure",
                        severity = "error",
                        at = System.currentTimeMillis(),
                        summary = Redactor.sanitizeText(outcome.summary).take(240),
                        detail = detail,
                    ),
                ),
            )
        }

        // For a failed run with one failed step the body reads like "Result: FAILED — summary",
        // "Steps:", "- [FAIL] tapOn: detail", "Failure: detail". Summaries and details go through
        // Redactor.sanitizeText, but step.command does not, and trimEnd drops the last newline.
        val body = buildString {
            appendLine("Result: ${if (outcome.passed) "PASSED" else "FAILED"} — ${Redactor.sanitizeText(outcome.summary)}")
            if (outcome.steps.isNotEmpty()) {
                appendLine("Steps:")
                outcome.steps.forEach { step ->
                    val status = if (step.passed) "OK" else "FAIL"
                    val suffix = step.detail?.let { ": ${Redactor.sanitizeText(it)}" }.orEmpty()
                    appendLine("- [$status] ${step.command}$suffix")
                }
            }
            outcome.failureDetail?.let { appendLine("Failure: ${Redactor.sanitizeText(it)}") }
        }.trimEnd()

        // The second argument is the short status title, matching the early returns above.
        return ToolOutput(body, if (outcome.passed) "Flow passed" else "Flow failed")
    }
}
