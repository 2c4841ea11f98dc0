package app.review

import com.altatix.bugreview.test.video.PrVideoPostProcessor
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope

// Saves the poster and GIF artifacts when they exist as regular files.
private class PrVideoArtifactSaver(
    private val artifacts: PrVideoPostProcessor.Artifacts,
    private val agents: PrVideoAgents,
    private val key: String,
) {
    fun saveArtifacts(scope: CoroutineScope) {
        val poster = artifacts.poster
        // A null path or a non-regular file, such as a directory, skips only that artifact; the
        // poster and the GIF are saved independently.
        if (poster != null && Files.isRegularFile(poster)) {
            agents.storage.saveFile(key, "pr-video-poster.png", poster)
        }
        val gif = artifacts.gif
        if (gif != null && Files.isRegularFile(gif)) {
            agents.storage.saveFile(key, "pr-video.gif", gif)
        }
    }
}
