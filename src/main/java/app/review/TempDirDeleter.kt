package app.review

import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope

// Deletes the temp dir recursively, capturing any failure.
private class TempDirDeleter(private val path: Path) {
    /**
     * Success(false) means some files could not be removed; thrown exceptions become Failure.
     */
    fun deleteTempDir(scope: CoroutineScope): Result<Boolean> =
        runCatching { path.toFile().deleteRecursively() }
}
