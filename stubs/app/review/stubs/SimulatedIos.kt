// Stand-in for the iOS Simulator and Maestro, which this machine does not have: one simulated
// booted simulator; the folder's flows are its .maestro/*.yaml files; a flow "runs" its YAML's
// command lines ("- tapOn: ...") as steps, which the simulator's log keeps; a flow that fails
// leaves an error line in the log, which fetchLogs answers as a diagnostic; screenshots and
// recordings are blank placeholder files.
package app.review.stubs

import app.review.IosEnvironmentProvider
import com.altatix.bugreview.test.ios.IosEnvironment
import com.altatix.bugreview.test.ios.IosFlowOutcome
import com.altatix.bugreview.test.ios.IosFlowStep
import com.altatix.bugreview.test.ios.IosLogsResult
import com.altatix.bugreview.test.ios.IosRecordingHandle
import com.altatix.bugreview.test.ios.IosSimulatorInfo
import com.altatix.client.response.RunDiagnosticResponse
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicLong
import javax.imageio.ImageIO
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readText

/**
 * Calls share state: runFlow appends timestamped lines to one log queue that fetchLogs filters by
 * sinceMillis, and startRecording maps a counter-issued id to its file until stopRecording removes
 * it, so stopping a handle twice throws.
 */
class SimulatedIos : IosEnvironmentProvider {
    private val simulator = IosSimulatorInfo(UDID, "Simulated iPhone")
    private val recordings = ConcurrentHashMap<Long, Path>()
    private val nextRecording = AtomicLong()
    private val log = ConcurrentLinkedQueue<Pair<Long, String>>()

    private fun booted(deviceId: String) = require(deviceId == UDID) { "No booted simulator $deviceId: the one booted is $UDID." }

    override suspend fun environment(workspace: Path, bundleId: String?): IosEnvironment {
        val folder = workspace.resolve(".maestro")
        val flows = if (folder.isDirectory()) folder.listDirectoryEntries("*.yaml").map { workspace.relativize(it).toString() }.sorted() else emptyList()
        return IosEnvironment(available = true, simulators = listOf(simulator), maestroInstalled = true, flows = flows)
    }

    override suspend fun startRecording(deviceId: String, outputFile: Path): IosRecordingHandle {
        booted(deviceId)
        Files.createDirectories(outputFile.parent)
        Files.write(outputFile, ByteArray(0))
        return IosRecordingHandle(nextRecording.incrementAndGet()).also { recordings[it.pid] = outputFile }
    }

    override suspend fun stopRecording(handle: IosRecordingHandle): Path =
        recordings.remove(handle.pid) ?: throw IllegalStateException("No recording ${handle.pid} is running.")

    override suspend fun runFlow(workspace: Path, deviceId: String, flow: String?, yaml: String?): IosFlowOutcome {
        if (deviceId != UDID) return IosFlowOutcome(false, "Not run", blockedReason = "No booted simulator $deviceId: the one booted is $UDID.")
        val file = flow?.let { workspace.resolve(it).normalize() }
        if (file != null && (!file.startsWith(workspace) || !file.isRegularFile())) {
            return IosFlowOutcome(false, "Not run", blockedReason = "No flow $flow in the workspace.")
        }
        val steps = (file?.readText() ?: yaml.orEmpty()).lines().filter { it.startsWith("- ") }
            .map { IosFlowStep(it.removePrefix("- ").trim(), passed = true) }
        steps.forEach { log += System.currentTimeMillis() to "maestro: ${it.command}" }
        return if (steps.isEmpty()) {
            log += System.currentTimeMillis() to "$ERROR Maestro flow ${flow ?: "(inline)"} failed: it has no command lines."
            IosFlowOutcome(false, "No commands", failureDetail = "The flow has no command lines (\"- command\").")
        } else {
            IosFlowOutcome(true, "${steps.size} commands ran on ${simulator.name}", steps)
        }
    }

    override suspend fun fetchLogs(deviceId: String, bundleId: String?, sinceMillis: Long): IosLogsResult {
        booted(deviceId)
        val lines = log.filter { it.first >= sinceMillis }
        val errors = lines.filter { it.second.startsWith(ERROR) }
            .map { (at, line) -> RunDiagnosticResponse(kind = "simulator_log", severity = "error", at = at, summary = line.removePrefix(ERROR).trim()) }
        return IosLogsResult(errors, lines.joinToString("\n") { it.second })
    }

    override suspend fun downloadArtifact(storageKey: String): ByteArray? {
        if (storageKey != "$UDID/screen.png") return null
        val png = ByteArrayOutputStream()
        ImageIO.write(BufferedImage(390, 844, BufferedImage.TYPE_INT_RGB), "png", png)
        return png.toByteArray()
    }

    companion object {
        const val UDID = "00000000-0000-0000-0000-5157A7ED0001"
        private const val ERROR = "error:"
    }
}
