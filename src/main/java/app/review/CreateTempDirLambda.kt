package app.review

import kotlinx.coroutines.CoroutineScope
import java.nio.file.Files
import java.nio.file.Path

/** Creates a fresh temporary directory for a clip. */
internal class CreateTempDirLambda {
    /**
     * Each call makes a new directory, and nothing here removes it.
     */
    suspend fun invokeWith(scope: CoroutineScope): Path = Files.createTempDirectory("sampleapp-clip-")
}
