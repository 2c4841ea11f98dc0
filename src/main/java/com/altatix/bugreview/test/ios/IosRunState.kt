package com.altatix.bugreview.test.ios

import app.review.IosEnvironmentProvider
import com.altatix.client.response.RunDiagnosticResponse
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/**
 * What the iOS tools of one test run share: the simulator in use, its recordings, the screenshots
 * of each step, the flows' JUnit reports, the diagnostics found and the simulator's raw log.
 *
 * Screenshots are fetched from [provider] under the key `<udid>/screen.png` and written to
 * [screenshotDir].
 */
class IosRunState(
    private val provider: IosEnvironmentProvider,
    private val screenshotDir: Path,
) {
    /** The simulator the run is on, and the step it is at. */
    data class Device(
        val udid: String,
        val name: String,
        val runtime: String? = null,
        val bundleId: String? = null,
        val stepName: String,
    )

    /** A screenshot kept for the step that was current when it was taken. */
    data class Screenshot(
        val id: String,
        val udid: String,
        val stepName: String?,
        val path: Path,
        val at: Long,
    )

    private val lock = Any()
    private var current: Device? = null
    private val recordings = mutableMapOf<String, IosRecordingHandle>()
    private val videos = mutableListOf<Path>()
    private val shots = mutableListOf<Screenshot>()
    private val junitReports = mutableListOf<String>()
    private val found = mutableListOf<RunDiagnosticResponse>()
    private val log = StringBuilder()

    /** Makes [udid] the run's simulator, at step [stepName]; later screenshots belong to that step. */
    fun activateDevice(
        udid: String,
        name: String,
        runtime: String?,
        bundleId: String? = null,
        stepName: String,
    ) {
        synchronized(lock) { current = Device(udid, name, runtime, bundleId, stepName) }
    }

    /**
     * Starts recording [device] into a new MP4 file in [outputDir]. A device that is already
     * recording keeps its recording, whose handle is returned.
     */
    suspend fun startRecording(device: String, outputDir: Path): IosRecordingHandle {
        synchronized(lock) { recordings[device] }?.let { return it }
        Files.createDirectories(outputDir)
        val file = outputDir.resolve("ios-$device-${System.currentTimeMillis()}.mp4")
        val handle = provider.startRecording(device, file)
        synchronized(lock) { recordings[device] = handle }
        return handle
    }

    /** Stops the recording of [device] and keeps its video; null when [device] was not recording. */
    suspend fun stopRecording(device: String): Path? {
        val handle = synchronized(lock) { recordings.remove(device) } ?: return null
        val video = provider.stopRecording(handle)
        synchronized(lock) { videos.add(video) }
        return video
    }

    /**
     * Takes a screenshot of [device] and keeps it as [id] for the current step. Null when the
     * simulator gave no image or it could not be written.
     */
    suspend fun captureScreenshot(device: String, id: String): Path? {
        val bytes = provider.downloadArtifact("$device/screen.png")
        if (bytes == null || bytes.isEmpty()) return null
        val path = screenshotDir.resolve("$id.png")
        try {
            Files.createDirectories(screenshotDir)
            Files.write(path, bytes)
        } catch (e: IOException) {
            return null
        }
        synchronized(lock) {
            val step = current?.takeIf { it.udid == device }?.stepName
            shots += Screenshot(id, device, step, path, System.currentTimeMillis())
        }
        return path
    }

    /** Keeps a flow's JUnit report; a flow without one adds nothing. */
    fun attachJunitXml(xml: String?) {
        if (xml.isNullOrBlank()) return
        synchronized(lock) { junitReports += xml }
    }

    fun appendDiagnostics(diagnostics: List<RunDiagnosticResponse>) {
        synchronized(lock) { found += diagnostics }
    }

    /** Adds [text] to the run's raw log, on lines of its own. */
    fun appendRawLog(text: String) {
        synchronized(lock) {
            if (log.isNotEmpty() && !log.endsWith("\n")) log.append('\n')
            log.append(text)
        }
    }
}
