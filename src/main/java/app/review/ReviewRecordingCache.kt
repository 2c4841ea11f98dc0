package app.review

import com.altatix.cache.CacheReport
import java.io.ByteArrayInputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.name

/**
 * Caches review recordings on disk. Files live under [root] in a directory per review,
 * created owner-only and removed as a unit by [deleteReviewDir].
 *
 * @param root the base directory of the on-disk cache.
 */
class ReviewRecordingCache(private val root: Path) {

    companion object {
        private const val OWNER_ONLY_DIRECTORY = "rwx------"

        private const val OWNER_ONLY_FILE = "rw-------"
    }

    /**
     * Copies [source] to `<root>/<reviewName>/<fileName>`, rejecting names that are not a
     * single path segment so the destination cannot escape the review directory.
     *
     * @param reviewName the review that owns the recording.
     * @param fileName the plain file name to store, never a path.
     * @param source the file to copy into the cache.
     * @return the cached file, readable by its owner only.
     */
    fun saveFromPath(reviewName: String, fileName: String, source: Path): Path {
        val target = createRecordFile(reviewName, fileName)
        // REPLACE_EXISTING is required because createRecordFile has already made an empty file at
        // target. Without it the copy fails with FileAlreadyExistsException.
        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING)
        // Permissions are reapplied after the copy because a replacing copy does not keep the
        // owner-only permissions set when the empty file was created.
        Files.setPosixFilePermissions(target, PosixFilePermissions.fromString(OWNER_ONLY_FILE))
        return target
    }

    /**
     * Copies [data] to `<root>/<reviewName>/<fileName>`, with the same name guard and
     * permission policy as [saveFromPath].
     *
     * @param reviewName the review that owns the recording.
     * @param fileName the plain file name to store, never a path.
     * @param data the raw recording bytes.
     * @return the cached file, readable by its owner only.
     */
    fun saveBytes(reviewName: String, fileName: String, data: ByteArray): Path {
        val target = createRecordFile(reviewName, fileName)
        // This follows the same order as saveFromPath: the empty file is replaced, then narrowed
        // back to owner-only.
        Files.copy(ByteArrayInputStream(data), target, StandardCopyOption.REPLACE_EXISTING)
        Files.setPosixFilePermissions(target, PosixFilePermissions.fromString(OWNER_ONLY_FILE))
        return target
    }

    /**
     * Creates an empty, owner-only destination for [fileName] under [reviewName] after
     * confining both names to a single path segment, creating owner-only parent
     * directories and replacing any existing file.
     *
     * @param reviewName the review that owns the recording.
     * @param fileName the plain file name to store, never a path.
     * @return the empty destination file, readable by its owner only.
     */
    private fun createRecordFile(
        reviewName: String,
        fileName: String,
    ): Path {
        val target = resolveReviewDir(reviewName).resolve(requirePlainName(fileName))
        // The attribute applies only to directories this call creates, including a missing root.
        // Existing directories keep their permissions.
        Files.createDirectories(target.parent, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString(OWNER_ONLY_DIRECTORY)))
        // createFile refuses an existing path, so an old recording is removed first to let the new
        // file be created owner-only.
        Files.deleteIfExists(target)
        Files.createFile(target, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString(OWNER_ONLY_FILE)))
        return target
    }

    /**
     * Lists the cached recording files for [review], sorted by path, or nothing when
     * the review has no cache directory.
     *
     * @param review the review whose recordings to list.
     * @return the cached recording files.
     */
    fun list(review: String): List<Path> {
        val dir = resolveReviewDir(review)
        if (!Files.exists(dir)) return emptyList()
        // The stream holds an open directory handle, hence use. Subdirectories and other
        // non-regular entries are left out.
        return Files.list(dir).use { stream -> stream.filter(Path::isRegularFile).sorted().toList() }
    }

    /**
     * Removes the review's recordings with its directory.
     *
     * @param reviewName the review whose cache to drop.
     */
    fun deleteReviewDir(reviewName: String) {
        // deleteRecursively reports failure only through its Boolean, which is ignored here, and a
        // missing directory raises nothing.
        resolveReviewDir(reviewName).toFile().deleteRecursively()
    }

    /**
     * Registers this cache with [registry] under [cacheName], supplying its report and
     * its clear action.
     *
     * @param registry the registry to register with.
     * @param cacheName the name under which this cache is registered.
     */
    fun registerCache(
        registry: CacheRegistry,
        cacheName: String = "review-recordings",
    ) {
        // The bound references keep this instance reachable from the registry.
        registry.register(cacheName, ::buildReport, ::clearAll)
    }

    /**
     * Builds the report: every recording file across the cached reviews, totalling their
     * on-disk bytes, with the number of cached reviews as the group count.
     *
     * @return the point-in-time report of the cached recordings.
     */
    private fun buildReport(): CacheReport {
        val reviewNames = listReviewNames()
        // For example, reviews holding 3 and 1 files give entries 4 and groups 2.
        val files = reviewNames.flatMap { list(it) }
        return CacheReport(
            name = "review-recordings",
            kind = "disk",
            entries = files.size.toLong(),
            approxBytes = files.sumOf { Files.size(it) },
            groups = listReviewNames().size,
            evictionPolicy = "until its review is removed",
        )
    }

    /** Drops the whole cache, every review's recordings. */
    private fun clearAll() {
        listReviewNames().forEach { deleteReviewDir(it) }
    }

    /**
     * Lists the review names that currently have cached recordings.
     *
     * @return the per-review directory names under the cache root.
     */
    private fun listReviewNames(): List<String> =
        if (!Files.exists(root)) {
            emptyList()
        } else {
            // Only directories count as reviews, and plain files directly under root are ignored.
            Files.list(root).use { s -> s.filter(Path::isDirectory).map { it.name }.toList() }
        }

    /**
     * Maps a review name to its cache directory, ensuring it cannot climb out of [root].
     *
     * @param reviewName the review name.
     * @return the resolved directory under [root].
     */
    private fun resolveReviewDir(reviewName: String): Path =
        root.resolve(requirePlainName(reviewName))

    /**
     * Rejects a file or review name that is not a single path segment, so it cannot
     * escape the directory it is resolved against.
     *
     * @param name the file or review name.
     * @return the plain bare name.
     */
    private fun requirePlainName(name: String): String {
        // Names such as "", "..", "a/b" and "a\\b" are rejected with IllegalArgumentException.
        // "..." or "a..b" pass because they stay a single segment.
        require(
            name.isNotBlank() &&
                name != "." &&
                name != ".." &&
                '/' !in name &&
                '\\' !in name,
        ) { "$name is not a plain name." }
        return name
    }
}
