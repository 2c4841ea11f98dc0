package app.review

import kotlinx.coroutines.CoroutineScope
import java.nio.file.Path

/** Deletes the directory recursively, keeping any failure in the result. */
internal class DeleteDirectoryLambda(private val dir: Path) {
    /**
     * A partial deletion yields success(false). Only thrown errors become failures.
     */
    suspend fun invokeWith(scope: CoroutineScope): Result<Boolean> = runCatching {
        dir.toFile().deleteRecursively()
    }
}
