/*
 * Maps each file the cache lists under one key by its file name.
 */
package app.review

import kotlinx.coroutines.CoroutineScope
import java.nio.file.Path

internal class IndexFilesLambda(private val sink: ReviewRecordingCache, private val key: String) {
    /**
     * When file names repeat, associateBy keeps the last path listed.
     */
    suspend fun invokeWith(scope: CoroutineScope): Map<String, Path> =
        sink.list(key).associateBy { it.fileName.toString() }
}
