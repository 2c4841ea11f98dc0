/*
 * Runs an agent to produce a visual for a base/head pair, then serves its status and stored files.
 * generatePrVideo registers a Session in a shared StateFlow map, stops any earlier session under
 * the same key, and launches runGeneration in the given scope. produceVisual sends a prompt and
 * streams the agent's events into the session log, then chooses an artifact from a temp directory
 * and saves it to storage. Responses come from the in-memory session when one exists, otherwise
 * from stored files. observe re-emits whenever a session's change counter moves.
 */
package app.review

import com.altatix.bugreview.test.video.PrVideoPostProcessor
import com.altatix.client.request.AgentSendRequest
import com.altatix.client.request.PrVideoRequest
import com.altatix.client.response.PrVideoResponse
import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.extension
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PrVideoAgents(
    private val agentClient: AgentClient,
    private val storage: ReviewRecordingCache,
    private val sessionIdProvider: () -> String?,
    private val defaultProvider: () -> String?,
    private val scope: CoroutineScope,
    private val postProcessor: PrVideoPostProcessor? = null,
    private val baseUrl: String = "/api/bugreview/trace/file",
    private val pollDelayMs: Long = 250L,
) {
    /**
     * The map is only ever replaced whole through update, so observe sees every swap of a session
     * under a key.
     */
    private val sessions = MutableStateFlow<Map<String, Session>>(emptyMap())

    suspend fun generatePrVideo(request: PrVideoRequest): PrVideoResponse {
        val key = sessionKey(request.base, request.head)
        // Order: the request's non-blank provider, then defaultProvider, then "claude"; a provider
        // of " " falls through to defaultProvider.
        val provider = request.provider?.takeIf { it.isNotBlank() } ?: defaultProvider() ?: "claude"
        val session = Session(request.copy(provider = provider))
        var previous: Session? = null
        // update may rerun this lambda under contention, so previous ends up holding the entry
        // replaced by the attempt that succeeded.
        sessions.update { map ->
            previous = map[key]
            map + (key to session)
        }
        // Stop any in-flight generation for the same key before replacing it.
        previous?.let { cancelJob(it) }
        // Session starts in "running", so the returned response already reports running while the
        // launched job proceeds.
        session.job = scope.launch { runGeneration(session) }
        return buildResponse(session)
    }

    /**
     * When a session exists for the key it is stopped and its response returned; otherwise this
     * defers to findOrFetch.
     */
    suspend fun getOrGenerate(base: String, head: String): PrVideoResponse {
        val key = sessionKey(base, head)
        val session = sessions.value[key]
            ?: return findOrFetch(base, head)
        cancelJob(session)
        return buildResponse(session)
    }

    suspend fun findOrFetch(base: String, head: String): PrVideoResponse {
        val session = sessions.value[sessionKey(base, head)]
        // An in-memory session takes precedence over stored files for the same pair, even while
        // that session is still running.
        return if (session != null) buildResponse(session) else loadFromStore(base, head)
    }

    /**
     * transformLatest drops collection of the previous session's counter whenever the entry for
     * the key changes; a missing entry emits nothing. Collecting a StateFlow yields its current
     * value first, so a response is emitted at once.
     */
    fun observe(base: String, head: String): Flow<PrVideoResponse> {
        return sessions
            .map { it[sessionKey(base, head)] }
            .transformLatest { session ->
                if (session != null) {
                    session.stateFlow.collect { emit(buildResponse(session)) }
                }
            }
    }

    /**
     * Order matters: stop the agent turn, then cancel and wait for the job, and only then mark
     * stopped. Terminal states such as ready or failed are left unchanged.
     */
    private suspend fun cancelJob(session: Session) {
        // Best-effort stop of the in-flight agent turn; failures are ignored.
        session.sessionId?.let { runCatching { agentClient.cancel(it) } }
        session.job?.cancelAndJoin()
        if (session.state in activeStates) {
            session.logger.add("info", "Stopped PR video generation.")
            session.setState("stopped")
        }
    }

    private suspend fun runGeneration(session: Session) {
        // buildKey, not sessionKey, names the storage location, so every caller's runs for one
        // base/head pair write to the same stored files.
        val key = buildKey(session.request.base, session.request.head)
        val dir = withContext(Dispatchers.IO) { Files.createTempDirectory("pr-video") }

        try {
            produceVisual(session, key, dir)
        } catch (e: CancellationException) {
            // CancellationException is rethrown so coroutine cancellation completes normally. Any
            // other exception becomes a failed state with its message, or a fallback message.
            if (session.state in activeStates) session.setState("stopped")
            throw e
        } catch (e: Exception) {
            markFailed(session, e.message?.takeIf { it.isNotBlank() } ?: "Could not generate PR video.")
        } finally {
            // NonCancellable lets the temp directory be deleted even when this coroutine is being
            // cancelled.
            withContext(NonCancellable + Dispatchers.IO) { dir.toFile().deleteRecursively() }
        }
    }

    private suspend fun produceVisual(session: Session, key: String, dir: Path) {
        session.setState("running")
        val prompt = ScenePromptBuilder.buildPrompt(session.request, dir)
        session.logger.add(
            "start",
            "Generating PR visual via ${session.request.provider} " +
                    "(${session.request.base}..${session.request.head})",
        )

        // A null sessionId starts a new agent session. The first id is kept for cancelJob, and the
        // second is the one whose events are streamed.
        val (sentSessionId, agentSessionId) = agentClient.send(
            AgentSendRequest(
                sessionId = null,
                prompt = prompt,
                provider = session.request.provider,
                model = session.request.model,
                effort = session.request.effort,
                permissionMode = "bypassPermissions",
            ),
            source = "review-test",
        )
        session.sessionId = sentSessionId

        val router = AgentEventRouter(session.logger)
        // collect returns only when the stream ends, so the artifact search below runs after the
        // agent has finished.
        agentClient.stream(agentSessionId, null).collect(EventCollector(router))

        // Prefer a finished GIF, then a scene.html to render into a GIF,
        // then a rendered video (renders/video.mp4).
        val scene = withContext(Dispatchers.IO) { findArtifact(dir, "pr-video.gif", "gif") }
        // All three lookups run, but the when below uses only the first non-null result in the
        // listed order.
        val scenePage = withContext(Dispatchers.IO) { findArtifact(dir, "scene.html", "html") }
        val video = withContext(Dispatchers.IO) { findArtifact(dir, "renders/video.mp4", "mp4") }
        when {
            scene != null -> {
                session.setState("postprocessing")
                withContext(Dispatchers.IO) {
                    storage.saveFromPath(key, "pr-video.gif", scene)
                }
            }
            scenePage != null -> {
                session.setState("postprocessing")
                val pp = postProcessor
                if (pp == null) {
                    markFailed(session, "Could not render GIF: renderer is not configured.")
                    return
                }
                // produceArtifacts renders the HTML page; the GIF is required, while the poster is
                // saved only if it is a regular file.
                val artifacts = pp.produceArtifacts(scenePage, dir)
                val gif = artifacts.gif
                if (gif == null || !Files.isRegularFile(gif)) {
                    markFailed(session, "Could not render animated GIF. Please try again.")
                    return
                }
                withContext(Dispatchers.IO) {
                    storage.saveFromPath(key, "pr-video.gif", gif)
                    val poster = artifacts.poster
                    if (poster != null && Files.isRegularFile(poster)) {
                        storage.saveFromPath(key, "pr-video-poster.png", poster)
                    }
                }
            }
            video != null -> {
                session.setState("postprocessing")
                withContext(Dispatchers.IO) {
                    // The MP4 is saved before any optional derivation, so a later failure in
                    // rebuildArtifacts still leaves a ready video.
                    storage.saveFromPath(key, "pr-video.mp4", video)
                }
                // Extra artifacts from the video are optional; only cancellation propagates.
                postProcessor?.let { pp ->
                    runCatching { pp.rebuildArtifacts(video, dir) }
                        .onSuccess { artifacts ->
                            withContext(Dispatchers.IO) {
                                artifacts.gif?.takeIf { Files.isRegularFile(it) }
                                    ?.let { storage.saveFromPath(key, "pr-video.gif", it) }
                                artifacts.poster?.takeIf { Files.isRegularFile(it) }
                                    ?.let { storage.saveFromPath(key, "pr-video-poster.png", it) }
                            }
                        }
                        .onFailure { if (it is CancellationException) throw it }
                }
            }
            else -> {
                // This branch is reached only when all three searches return null, including their
                // extension fallbacks.
                System.err.println(
                    "PrVideoAgents: session ${session.sessionId} produced neither scene.html nor video/gif in $dir",
                )
                markFailed(session, "Could not generate visual. Please try again.")
                return
            }
        }
        // Reached only by the branches that did not return early after markFailed.
        session.logger.add("done", "PR visual is ready.")
        session.setState("ready")
    }

    private fun markFailed(session: Session, message: String) {
        session.errorMessage = message
        session.logger.add("failed", message)
        session.setState("failed")
    }

    /**
     * Locate the artifact the agent wrote. Prefers the expected relative
     * location, then falls back to the most recently modified non-empty file
     * with the given extension up to four levels under the dir.
     */
    private fun findArtifact(dir: Path, relativePath: String, extension: String): Path? {
        val direct = dir.resolve(relativePath)
        if (Files.isRegularFile(direct) && Files.size(direct) > 0L) return direct
        // Any I/O error during the walk, such as a file vanishing between the filter and the size
        // check, yields null instead of throwing. Walk depth counts dir itself as depth 0.
        return runCatching {
            Files.walk(dir, 4).use { stream ->
                stream
                    .filter { path ->
                        Files.isRegularFile(path) &&
                            path.extension.equals(extension, ignoreCase = true) &&
                            Files.size(path) > 0L
                    }
                    .max(Comparator.comparing { path: Path -> Files.getLastModifiedTime(path) })
                    .orElse(null)
            }
        }.getOrNull()
    }

    private suspend fun loadFromStore(base: String, head: String): PrVideoResponse {
        val key = buildKey(base, head)
        val files = withContext(Dispatchers.IO) {
            storage.list(key).associateBy { it.fileName.toString() }
        }
        // Either the GIF or the MP4 counts as a finished result. A poster on its own gives the
        // empty default response.
        val hasVideo = files.containsKey("pr-video.gif") || files.containsKey("pr-video.mp4")
        return if (hasVideo) {
            val newestFile = files["pr-video.gif"] ?: files["pr-video.mp4"]
            // Timestamp of the GIF, else of the MP4; 0 when it cannot be read.
            val lastModified = newestFile?.let { file ->
                runCatching { Files.getLastModifiedTime(file).toMillis() }.getOrDefault(0L)
            } ?: 0L
            PrVideoResponse(
                status = "ready",
                url = if (files.containsKey("pr-video.mp4")) buildUrl(key, "pr-video.mp4") else null,
                posterUrl = if (files.containsKey("pr-video-poster.png")) buildUrl(key, "pr-video-poster.png") else null,
                imageUrl = if (files.containsKey("pr-video.gif")) buildUrl(key, "pr-video.gif") else null,
                updatedAt = lastModified,
            )
        } else {
            PrVideoResponse()
        }
    }

    /**
     * Storage is listed only in the ready state, so earlier files stored under the same key get no
     * URLs while a new run is active, failed or stopped.
     */
    private suspend fun buildResponse(session: Session): PrVideoResponse {
        val key = buildKey(session.request.base, session.request.head)
        val files = if (session.state == "ready") {
            withContext(Dispatchers.IO) {
                storage.list(key).mapTo(mutableSetOf()) { it.fileName.toString() }
            }
        } else {
            emptySet()
        }
        return PrVideoResponse(
            status = session.state,
            sessionId = session.sessionId,
            provider = session.request.provider,
            url = if ("pr-video.mp4" in files) buildUrl(key, "pr-video.mp4") else null,
            posterUrl = if ("pr-video-poster.png" in files) buildUrl(key, "pr-video-poster.png") else null,
            imageUrl = if ("pr-video.gif" in files) buildUrl(key, "pr-video.gif") else null,
            error = session.errorMessage,
            logs = session.logger.entries(),
            updatedAt = session.updatedAt,
        )
    }

    private fun buildUrl(key: String, fileName: String): String {
        // Key and file name are encoded together as one query value, so the slash is escaped:
        // "main..feat_x/pr-video.gif" becomes id=main..feat_x%2Fpr-video.gif.
        val value = URLEncoder.encode("$key/$fileName", Charsets.UTF_8)
        return "$baseUrl?id=$value"
    }

    /**
     * A null session id gives an empty prefix, e.g. "|main|dev". The key therefore separates
     * sessions per caller, even though storage keys do not.
     */
    private fun sessionKey(base: String, head: String): String =
        "${sessionIdProvider() ?: ""}|$base|$head"

    private class Session(val request: PrVideoRequest) {
        /**
         * A change counter whose value has no meaning of its own; each touch increments it, so
         * observers are woken by every change.
         */
        val stateFlow = MutableStateFlow(0L)

        /**
         * Volatile because the generation coroutine writes these fields while request handlers
         * read them from other threads.
         */
        @Volatile
        var state: String = "running"
            private set
        @Volatile
        var updatedAt: Long = System.currentTimeMillis()
            private set

        fun setState(value: String) {
            state = value
            touch()
        }

        private fun touch() {
            updatedAt = System.currentTimeMillis()
            stateFlow.update { it + 1 }
        }

        /**
         * The tracker receives touch as its callback, so whatever it invokes refreshes updatedAt
         * and wakes observers.
         */
        val logger = HunkTracker { touch() }

        @Volatile
        var sessionId: String? = null

        @Volatile
        var errorMessage: String? = null

        @Volatile
        var job: Job? = null
    }

    companion object {
        /**
         * States in which cancelJob logs a stop and switches the session to "stopped".
         */
        private val activeStates = setOf("running", "postprocessing")
        /**
         * Every character except letters, digits, '.', '_' and '-' becomes '_', e.g. base "main"
         * and head "feat/x" give "main..feat_x". isLetterOrDigit is Unicode-aware, so non-ASCII
         * letters are kept.
         */
        fun buildKey(base: String, head: String): String =
            "$base..$head".map { char ->
                if (char.isLetterOrDigit() || char == '.' || char == '_' || char == '-') char else '_'
            }.joinToString("")
    }
}
