/*
 * Finds trace files under a root directory that pathProvider supplies on each call, and packs a
 * trace directory into a zip. resolveSafe maps path segments to a regular file inside the real
 * root. findFile instead matches a "folder/file" name against the files that ReviewRecordingCache
 * lists. The companion builds a viewer URL and writes the zip.
 */
package app.review

import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class TraceFiles(private val pathProvider: () -> Path?, private val store: ReviewRecordingCache) {
    val isRootDirectory: Boolean get() = pathProvider()?.let(Files::isDirectory) == true

    // Resolves [parts] below the root, rejecting traversal segments and links that lead outside it.
    fun resolveSafe(parts: List<String>): Path? {
        // The root is resolved to its real path, so later startsWith checks compare canonical
        // paths.
        val root = pathProvider()?.takeIf(Files::isDirectory)?.toRealPath() ?: return null
        if (parts.isEmpty() || parts.any { it.isEmpty() || it == "." || it == ".." || '/' in it || '\\' in it }) return null
        val path = parts.fold(root) { parent, part -> parent.resolve(part) }.normalize()
        if (!path.startsWith(root) || !Files.isRegularFile(path)) return null
        // A link inside the root can lead elsewhere, so the check is repeated on the real path.
        val real = path.toRealPath()
        return real.takeIf { it.startsWith(root) }
    }

    fun findFile(name: String): Path? {
        val parts = name.split('/')
        // Only names with exactly one slash are accepted, and a failing store lookup yields null.
        if (parts.size != 2) return null
        return runCatching { store.list(parts[0]) }.getOrNull()?.firstOrNull { it.fileName.toString() == parts[1] }
    }

    companion object {
        /**
         * The id is encoded into the trace value, and that whole value is encoded again.
         */
        fun buildTraceUrl(base: String, traceName: String, id: String) =
            "$base/index.html?trace=${URLEncoder.encode("$traceName?id=${URLEncoder.encode(id, Charsets.UTF_8)}", Charsets.UTF_8)}"

        fun zipTrace(dir: Path, zipFile: Path) {
            val files = Files.walk(dir).use { it.filter(Files::isRegularFile).toList() }
            val tracePrimary = listOfNotNull(
                files.newestFile(dir, ".trace")?.let { "trace.trace" to it },
                files.newestFile(dir, ".network")?.let { "trace.network" to it },
            )
            // Files in subdirectories keep their relative path, while top-level files other than
            // the newest .trace and .network are left out.
            val resourceEntries = files.filter { it.parent != dir }.map { dir.relativize(it).joinToString("/") to it }
            ZipOutputStream(Files.newOutputStream(zipFile)).use { zip ->
                (tracePrimary + resourceEntries).forEach { (name, file) ->
                    zip.putNextEntry(ZipEntry(name))
                    Files.copy(file, zip)
                    zip.closeEntry()
                }
            }
        }

        private fun List<Path>.newestFile(dir: Path, suffix: String): Path? =
            filter { it.parent == dir && it.fileName.toString().endsWith(suffix) }
                .maxByOrNull { Files.getLastModifiedTime(it) }
    }
}
