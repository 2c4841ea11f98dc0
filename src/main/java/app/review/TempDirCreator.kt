package app.review

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope

// Creates a temp directory for the PR video output.
private class TempDirCreator {
    /**
     * Each call creates a new uniquely named directory, which the caller must delete.
     */
    fun createTempDir(scope: CoroutineScope): Path =
        Files.createTempDirectory("wtfcode-pr-video-")
}
