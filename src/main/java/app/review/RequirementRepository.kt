/*
 * Stores a folder's review requirements for one range of revisions as a JSON file and hands back
 * responses built from it. Each public call gets the open folder through folderProvider, checks
 * the range, then either reads the stored RangeRequirements or passes it through a transform that
 * is saved under one mutex. Every response comes from buildResponse, which adds each source's
 * current character count and a fresh issue list. Sources come from folder files, pasted text,
 * pull requests or AI sessions. The state moves among "none", "draft", "confirmed" and "skipped",
 * and pendingRanges is an in-memory map shared by all calls.
 */
package app.review

import com.altatix.bugreview.requirement.RangeRequirements
import com.altatix.bugreview.requirement.StoredSource
import com.altatix.client.Json
import com.altatix.client.request.RequirementSourceRequest
import com.altatix.client.response.RequirementRunResponse
import com.altatix.client.response.RequirementSessionResponse
import com.altatix.client.response.RequirementSourceResponse
import com.altatix.client.response.ReviewRequirement
import com.altatix.client.response.ReviewRequirementsResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tools.jackson.core.JacksonException
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps a folder's requirements for a range of revisions: their sources,
 * the requirements themselves and the results of their runs.
 *
 * Each range is stored as `requirements/<hash>.json` under the given directory.
 */
class RequirementRepository(
    folder: Path,
    private val folderProvider: () -> Path?,
    private val requirementSource: RequirementSource = RequirementSource.create(),
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // Fixed from the constructor's folder, not from folderProvider, so ranges for every opened
    // folder share this directory and only the hash in the file name tells them apart.
    private val requirementsDir = folder.toAbsolutePath().normalize().resolve("requirements")
    // Serializes read, transform and save in updateRequirements so two updates of one range cannot
    // overwrite each other; it guards only this instance, and plain reads do not take it.
    private val mutex = Mutex()

    /** The range last remembered for each folder. */
    private val pendingRanges = ConcurrentHashMap<String, Pair<String, String>>()

    // Reads without the lock; a missing or unreadable file gives an empty range instead of an
    // error, and getFolder throws a 409 when no folder is open.
    suspend fun loadRequirements(base: String, head: String): ReviewRequirementsResponse {
        val folder = getFolder()
        val range = readRequirements(folder, base, head)
        return buildResponse(range, base, head)
    }

    /** The folder's CONFIRMED requirements for this range, or null. */
    suspend fun loadConfirmedRequirements(base: String, head: String): List<ReviewRequirement>? {
        val range = readRequirements(getFolder(), base, head)
        // A draft, skipped or empty list gives null, as does a confirmed state whose requirement
        // list is empty.
        return range.takeIf { it.state == "confirmed" && it.requirements.isNotEmpty() }
            ?.requirements
    }

    /** Remembers the range for the folder, then loads it. */
    suspend fun rememberRangeAndLoad(base: String, head: String): ReviewRequirementsResponse {
        val folder = getFolder()
        // Keyed by the normalized absolute folder path from getFolder, the same key pendingRange
        // looks up; a later call overwrites the folder's earlier range, and the entry is stored
        // before the range is checked.
        pendingRanges[folder.toString()] = base to head

        return loadRequirements(base, head)
    }

    fun pendingRange(): Pair<String, String>? {
        // Unlike getFolder, this returns null rather than throwing when no folder is open.
        val folder = folderProvider()?.toAbsolutePath()?.normalize() ?: return null
        return pendingRanges[folder.toString()]
    }

    // Each kind is validated and turned into a StoredSource first; every refusal throws a 400
    // before anything is written.
    suspend fun addSource(request: RequirementSourceRequest): ReviewRequirementsResponse {
        val folder = getFolder()
        val source = when (request.kind) {
            "file" -> {
                val file = request.file ?: fail("Name a file of the folder.")
                // The real-path lookups touch the disk, so they run on the IO dispatcher; the
                // result is a folder-relative path joined with '/', and its last segment is the
                // default title.
                val resolved = runInterruptible(Dispatchers.IO) { resolveInFolder(folder, file) }
                    ?: fail("`$file` is not a file of this folder. Pick one from the folder's files.")

                // Only the path is kept, not the text, so readSourceText and buildResponse re-read
                // the file as it is at that moment.
                StoredSource(
                    id = newSourceId(),
                    kind = "file",
                    title = makeTitle(request.title, resolved.substringAfterLast('/')),
                    file = resolved,
                    addedAt = clock(),
                )
            }

            "pull" -> {
                // Zero and negative numbers are refused just like a missing number.
                val number = request.pull?.takeIf { it > 0 } ?: fail("Name the pull request by its number.")
                val pull = requirementSource.readSource(number)
                    ?: fail("No pull request #$number was found in this repository on GitHub.")

                if (pull.text.isBlank()) {
                    fail("Pull request #$number has no description to write requirements from.")
                }

                StoredSource(
                    id = newSourceId(),
                    kind = "pull",
                    title = makeTitle(request.title, "#$number ${pull.title}"),
                    ref = number.toString(),
                    text = pull.text.trim(),
                    addedAt = clock(),
                )
            }

            "text" -> {
                // Null text becomes empty and is refused; the 200000 limit applies after trimming,
                // so 200001 trimmed characters fail.
                val text = request.text?.trim().orEmpty()
                if (text.isEmpty()) fail("Write or paste what the change must do: the words are empty.")
                if (text.length > 200000) {
                    fail("Pasted words are at most 200 thousand characters. Save a longer document as a file of the folder and add the file.")
                }

                StoredSource(
                    id = newSourceId(),
                    kind = "text",
                    title = makeTitle(request.title, firstLineTitle(text)),
                    text = text,
                    addedAt = clock(),
                )
            }

            "session" -> {
                // The trimmed path is also kept as ref, so adding the same session again replaces
                // the earlier source.
                val path = request.session?.trim()?.takeIf { it.isNotEmpty() }
                    ?: fail("Pick the AI session to read.")
                val session = requirementSource.readSourceByPath(path)
                    ?: fail("That AI session is no longer kept.")

                if (session.text.isBlank()) {
                    fail("That AI session has no prompt to write requirements from.")
                }

                StoredSource(
                    id = newSourceId(),
                    kind = "session",
                    title = makeTitle(request.title, session.title),
                    ref = path,
                    text = session.text.trim(),
                    addedAt = clock(),
                )
            }

            else -> fail("A source is a file, text, a pull request or an AI session.")
        }

        // The range is checked only inside updateRequirements, after the pull request or session
        // has already been read.
        return updateRequirements(folder, request.base, request.head) { addOrReplaceSource(source, it) }
    }

    /** The AI sessions, each marked by whether its branch is the range's head. */
    suspend fun listSessions(base: String, head: String): List<RequirementSessionResponse> {
        // The range is checked but never read; only head is used, to mark the current session.
        checkRange(base, head)

        // getFolder is called only so that a missing folder throws; its value is dropped by let.
        val sessions = getFolder()
            .let { requirementSource.listSessions() }
            .map {
                // A session is current when head equals its branch or ends with "/" plus the
                // branch: head "origin/feature" matches branch "feature", "myfeature" does not,
                // and a null branch is never current.
                it.copy(
                    current = it.branch?.let { branch ->
                        head == branch || head.endsWith("/$branch")
                    } == true,
                )
            }

        return sessions.sortedWith(SessionOrder())
    }

    suspend fun removeSource(base: String, head: String, sourceId: String): ReviewRequirementsResponse {
        val folder = getFolder()
        // An unknown id leaves the sources unchanged, yet the file is still rewritten and
        // updatedAt moves.
        return updateRequirements(folder, base, head) { removeSourceById(sourceId, it) }
    }

    /** Replaces the range's requirements with tidied copies of the given ones. */
    suspend fun replaceRequirements(
        base: String,
        head: String,
        requirements: List<ReviewRequirement>,
    ): ReviewRequirementsResponse {
        // Counted before any tidying, so 31 entries are refused even if some would end up equal.
        if (requirements.size > 30) {
            fail("A review holds at most 30 requirements. Merge the ones that check the same behavior.")
        }

        // Ids are trimmed and uppercased, and a blank id gets a place-based one: the third entry
        // becomes "R3". Duplicate ids are not checked here.
        val cleaned = requirements.mapIndexed { index, requirement ->
            requirement.copy(
                id = requirement.id.trim().uppercase().ifEmpty { "R${index + 1}" },
                title = requirement.title.trim(),
                kind = requirement.kind.trim().lowercase().ifEmpty { "changed" },

                // Mechanical tidying only; nothing is refused here.
                `when` = requirement.`when`.trim(),
                before = if (requirement.kind.trim().lowercase() == "new") {
                    "" // there is nothing before a thing that is new
                } else {
                    // The "new" test uses the trimmed, lowercased kind, so " New " also empties
                    // before.
                    requirement.before.trim()
                },
                after = requirement.after.trim(),
                check = requirement.check.trim(),
                quote = requirement.quote?.trim()?.takeIf { it.isNotEmpty() },
            )
        }

        // keepRequirements compares the tidied list, so an edit that only changed spacing still
        // counts as unchanged.
        return updateRequirements(getFolder(), base, head) { keepRequirements(cleaned, it) }
    }

    /** Keeps run results only from the checks currently in force. */
    suspend fun attachRuns(
        base: String,
        head: String,
        runs: List<RequirementRunResponse>,
    ): ReviewRequirementsResponse {
        return updateRequirements(getFolder(), base, head) { mergeRuns(runs, it) }
    }

    suspend fun confirmRequirements(base: String, head: String): ReviewRequirementsResponse {
        // confirm throws inside the lock before saving, so an empty list leaves the file as it
        // was.
        return updateRequirements(getFolder(), base, head) { confirm(it) }
    }

    suspend fun skipRequirements(base: String, head: String): ReviewRequirementsResponse {
        // Skipping ignores the contents; sources, requirements and runs are kept.
        return updateRequirements(getFolder(), base, head) { skip(it) }
    }

    suspend fun reopenRequirements(base: String, head: String): ReviewRequirementsResponse {
        return updateRequirements(getFolder(), base, head) { reopen(it) }
    }

    /** The range's stored sources. */
    suspend fun loadSources(base: String, head: String): List<StoredSource> =
        readRequirements(getFolder(), base, head).sources

    /** A source's text. A file is re-read from the folder as it is now. */
    suspend fun readSourceText(source: StoredSource): String? {
        // Stored text wins; only sources without text fall through to reading a file.
        source.text?.let { return it }

        val file = source.file ?: return null
        val folder = getFolder()
        // Null when the file is outside the folder, missing, over the size limit, contains a zero
        // byte, or is not valid UTF-8.
        return runInterruptible(Dispatchers.IO) { folder.readTextIfSmall(file) }
    }

    /** Stored sources, plus what each one reads as in the folder as it is NOW. */
    private suspend fun buildResponse(
        range: RangeRequirements,
        base: String,
        head: String,
    ): ReviewRequirementsResponse {
        val folder = getFolder()
        // Each file source is read whole just to count it, so chars is decoded characters, not
        // bytes, and null when the file cannot be read.
        val sources = range.sources.map { source ->
            val chars = source.text?.length ?: source.file?.let { file ->
                runInterruptible(Dispatchers.IO) { folder.fileLength(file) }
            }

            RequirementSourceResponse(
                id = source.id,
                kind = source.kind,
                title = source.title,
                file = source.file,
                ref = source.ref,
                chars = chars,
                addedAt = source.addedAt,
            )
        }

        // Issues are not stored; RequirementChecker recomputes them from the requirements on every
        // response.
        return ReviewRequirementsResponse(
            base = base,
            head = head,
            state = range.state,
            sources = sources,
            requirements = range.requirements,
            issues = RequirementChecker.findIssues(range.requirements),
            updatedAt = range.updatedAt,
            runs = range.runs,
        )
    }

    private suspend fun readRequirements(folder: Path, base: String, head: String): RangeRequirements {
        checkRange(base, head)
        // Parsing runs on the IO dispatcher and never throws for a damaged file, only for a bad
        // range or missing folder.
        return runInterruptible(Dispatchers.IO) { folder.readRequirementsOrEmpty(base, head) }
    }

    private suspend fun updateRequirements(
        folder: Path,
        base: String,
        head: String,
        transform: (RangeRequirements) -> RangeRequirements,
    ): ReviewRequirementsResponse {
        checkRange(base, head)
        // A transform that throws leaves the file untouched; on success base and head are reset to
        // the requested values and updatedAt to the clock's time before the save.
        val stored = mutex.withLock {
            transform(readRequirements(folder, base, head))
                .copy(base = base, head = head, updatedAt = clock())
                .also { runInterruptible(Dispatchers.IO) { folder.saveRequirements(base, head, it) } }
        }

        // Built after the lock is released, so file lengths are read without holding it.
        return buildResponse(stored, base, head)
    }

    private fun Path.readRequirementsOrEmpty(base: String, head: String): RangeRequirements {
        val file = requirementsFile(this, base, head)
        // A range never saved reads as a new RangeRequirements with only base and head set.
        if (!Files.isRegularFile(file)) {
            return RangeRequirements(base = base, head = head)
        }

        // A damaged or hand-mangled file must not take the client down.
        return try {
            // On an IO or JSON failure an empty range comes back, and the next update saves over
            // the damaged file with the transform's result on that empty range.
            Json.mapper.readValue(Files.readString(file), RangeRequirements::class.java)
        } catch (e: IOException) {
            RangeRequirements(base = base, head = head)
        } catch (e: JacksonException) {
            RangeRequirements(base = base, head = head)
        }
    }

    /**
     * A source of the same kind and the same file or ref replaces the one
     * already kept.
     */
    private fun addOrReplaceSource(
        source: StoredSource,
        range: RangeRequirements,
    ): RangeRequirements {
        // The key is file, else ref; text sources have neither, so each one is always added as a
        // new source.
        val duplicate = range.sources.firstOrNull { existing ->
            existing.kind == source.kind &&
                (existing.file ?: existing.ref) != null &&
                (existing.file ?: existing.ref) == (source.file ?: source.ref)
        }

        val sources = if (duplicate == null) {
            range.sources + source
        } else {
            // Replaced by the new one, keeping the old id.
            range.sources.map { if (it.id == duplicate.id) source.copy(id = duplicate.id) else it }
        }

        return range.copy(
            // Keeping a source starts the draft.
            state = if (range.state == "none") "draft" else range.state,
            sources = sources,
        )
    }

    private fun removeSourceById(
        sourceId: String,
        range: RangeRequirements,
    ): RangeRequirements {
        // The state is left as it is, even when the last source goes.
        return range.copy(sources = range.sources.filterNot { it.id == sourceId })
    }

    /**
     * A confirmed list stays confirmed only while it is unchanged; any edit
     * makes it a draft again.
     */
    private fun keepRequirements(
        requirements: List<ReviewRequirement>,
        range: RangeRequirements,
    ): RangeRequirements {
        // A run belongs to an item, and an item can be gone. Results against what is
        // not kept are not kept.
        val kept = range.requirements.filter { it in requirements }.map { it.id }.toSet()
        // Equality covers every field and the order, so reordering an unchanged confirmed list
        // still makes it a draft.
        val state = if (range.state == "confirmed" && range.requirements == requirements) {
            "confirmed"
        } else {
            "draft"
        }

        // A run survives only if its requirement is equal in the old and new lists: editing a
        // requirement, even under the same id, drops its run.
        return range.copy(
            state = state,
            requirements = requirements,
            runs = range.runs.filter { it.id in kept },
        )
    }

    /**
     * Only results for kept requirements, with a known result, are accepted.
     *
     * A check with no new result keeps its earlier run, if any.
     */
    private fun mergeRuns(
        results: List<RequirementRunResponse>,
        range: RangeRequirements,
    ): RangeRequirements {
        // Results for unknown ids or with a result outside RESULTS are dropped; with duplicate
        // ids, associateBy keeps the last one.
        val kept = range.requirements.map { it.id }.toSet()
        val measured = results
            .filter { it.id in kept && it.result in RequirementRunResponse.RESULTS }
            .associateBy { it.id }

        // Runs follow requirement order. With requirements R1 and R2 and a new result only for R2,
        // R1 keeps its earlier run if it has one, and R2 takes the new result stamped with the
        // clock's time.
        val runs = range.requirements.mapNotNull { item ->
            measured[item.id]?.copy(at = clock()) ?: range.runs.firstOrNull { it.id == item.id }
        }

        return range.copy(runs = runs)
    }

    private fun confirm(range: RangeRequirements): RangeRequirements {
        if (range.requirements.isEmpty()) {
            fail("There is no requirement to review against yet. Write one, or review without requirements.")
        }

        return range.copy(state = "confirmed")
    }

    private fun skip(range: RangeRequirements): RangeRequirements {
        return range.copy(state = "skipped")
    }

    private fun reopen(range: RangeRequirements): RangeRequirements {
        // Back to a draft only if the range was started and has something to work on.
        val worth = range.state != "none" &&
                (range.sources.isNotEmpty() || range.requirements.isNotEmpty())

        // A confirmed range with requirements becomes "draft"; a range in "none", or a skipped one
        // with no sources and no requirements, becomes "none".
        return range.copy(state = if (worth) "draft" else "none")
    }

    private fun requirementsFile(folder: Path, base: String, head: String): Path {
        // Folder path, base and head are joined with newlines and hashed; the first 12 bytes give
        // a 24-character hex file name.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("$folder\n$base\n$head".toByteArray())
            .take(12)

        val hash = digest.joinToString("") { it.toHex() }
        return requirementsDir.resolve("$hash.json")
    }

    private fun Path.saveRequirements(
        base: String,
        head: String,
        requirements: RangeRequirements,
    ) {
        val file = requirementsFile(this, base, head)
        // Creates the requirements directory on the first save; it is left alone when it already
        // exists.
        Files.createDirectories(file.parent)

        // Written to a temporary file and moved into place, so a reader never sees half a file.
        val temp = Files.createTempFile(file.parent, "range", ".json.tmp")
        Files.writeString(temp, Json.write(requirements))
        // The temporary file sits in the target's own directory, so the move stays on one file
        // system and replaces any earlier file.
        Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    }

    private fun getFolder(): Path {
        // 409 rather than 400, because the request is well formed but no folder is open.
        return folderProvider()?.toAbsolutePath()?.normalize()
            ?: throw CodedException(409, "Open a folder to write its review's requirements.")
    }

    /** Resolves a folder-relative name of an existing file, refusing anything outside. */
    private fun resolveInFolder(folder: Path, file: String): String? {
        // Only a single leading "./" is removed, after trimming.
        val name = file.trim().removePrefix("./")
        if (name.isEmpty()) return null

        val root = try {
            // Both paths are compared in real form, with symlinks followed, so a link or ".." that
            // leads outside the folder ends outside root and is refused.
            folder.toRealPath()
        } catch (e: IOException) {
            return null
        }
        val resolved = try {
            root.resolve(name).toRealPath()
        } catch (e: IOException) {
            return null
        }

        if (resolved.startsWith(root) && Files.isRegularFile(resolved)) {
            // Joined with '/' whatever the platform's separator, so stored paths look the same
            // everywhere.
            return root.relativize(resolved).joinToString("/")
        }
        return null
    }

    /** Reads a folder file's text, refusing anything outside the folder. */
    private fun Path.readTextIfSmall(file: String): String? {
        // Normalization removes "..", so a name that climbs out of the folder fails startsWith and
        // reads as null.
        val path = this.resolve(file).normalize()
        return readTextFile(if (path.startsWith(this)) path else null)
    }

    /** The length of a folder file's text, or null if it cannot be read. */
    private fun Path.fileLength(file: String): Int? {
        // Reads the whole file to count decoded characters.
        return readTextIfSmall(file)?.length
    }

    /** Reads a small UTF-8 text file. Binary files and files over 2 MB are skipped. */
    private fun readTextFile(path: Path?): String? {
        if (path == null) return null

        return try {
            // The size is checked before reading; files over 2000000 bytes are not loaded.
            if (Files.isRegularFile(path) && Files.size(path) <= 2000000L) {
                val bytes = Files.readAllBytes(path)
                // Any zero byte marks the file as binary.
                if (bytes.any { it == 0.toByte() }) return null

                // REPORT makes malformed UTF-8 throw instead of being replaced, and the throw is
                // caught below as null.
                Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(bytes)).toString()
            } else {
                null
            }
        } catch (e: IOException) {
            null
        } catch (e: CharacterCodingException) {
            null
        }
    }

    private fun checkRange(base: String, head: String) {
        // Blank names, or names longer than 300 characters, are refused.
        if (base.isBlank() || head.isBlank() || base.length > 300 || head.length > 300) {
            fail("Name the range's two revisions.")
        }
    }

    private fun makeTitle(requested: String?, fallback: String): String {
        // A blank requested title falls back; both choices are cut to 120 characters.
        return requested?.trim()?.takeIf { it.isNotEmpty() }?.take(120) ?: fallback.take(120)
    }

    private fun firstLineTitle(text: String): String {
        // The text is trimmed and non-empty, so a first line exists; leading '#', ' ', '-' and '*'
        // are stripped, so "## - Goals" becomes "Goals" and a first line of "##" gives
        // "Description".
        return text.lineSequence().first()
            .trimStart('#', ' ', '-', '*')
            .ifEmpty { "Description" }
    }

    private fun newSourceId(): String {
        // The first 8 hex characters of a random UUID; nothing checks for collisions.
        return UUID.randomUUID().toString().take(8)
    }

    private fun fail(message: String): Nothing {
        // Every validation refusal is a 400 with a message for the user.
        throw CodedException(400, message)
    }

    companion object {
        private fun Byte.toHex(): String {
            // Bytes are signed, so the mask maps them to 0..255: -1 becomes "ff", and 10 becomes
            // "a", padded to "0a".
            val value = toInt() and 0xff
            return value.toString(16).padStart(2, '0')
        }
    }
}
