package app.review

import com.altatix.client.Json
import com.altatix.codereview.store.RunSnapshot
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries

/** Keeps each review run as `<id>.json` in [dir]. */
class SnapshotFiles(private val dir: Path) : SnapshotStore {
    override fun save(snapshot: RunSnapshot) {
        Files.createDirectories(dir)
        Files.write(dir.resolve("${snapshot.id}.json"), Json.mapper.writeValueAsBytes(snapshot))
    }

    /**
     * The newest run kept for [range] of [workspace], taken at another head than [headSha] when
     * there is one, since a comparison moves the kept run's lines to [headSha].
     */
    override fun find(workspace: String, range: String, headSha: String): RunSnapshot? {
        if (!Files.isDirectory(dir)) return null
        val runs = dir.listDirectoryEntries("*.json")
            .map { Json.mapper.readValue(it.toFile(), RunSnapshot::class.java) }
            .filter { it.workspace == workspace && it.range == range }
            .sortedByDescending { it.capturedAtMillis }
        return runs.firstOrNull { it.headSha != headSha } ?: runs.firstOrNull()
    }
}
