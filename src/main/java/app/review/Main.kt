/*
 * Starts the review server: main picks the repository folder, data folder and port, builds one
 * ReviewApp and serves it on the loopback address only. ReviewApp builds the review engine,
 * requirement repository, test service, recordings and tools once. Each request then goes through
 * answer: trace paths stream a file, and any other path is read as JSON and sent to a route or to
 * a tool by name. The route runs blocking on the server's thread, and its result or failure is
 * written back as JSON. git, headSha and suggestRange run the git command line and treat a failing
 * exit as null.
 */
package app.review

import app.review.stubs.BlankRenderer
import app.review.stubs.CommandAgentClient
import app.review.stubs.CommandAiClient
import app.review.stubs.EngineFiles
import app.review.stubs.SimulatedIos
import com.altatix.bugreview.DefaultBugReview
import com.altatix.bugreview.test.evidence.RowsKept
import com.altatix.bugreview.test.ios.IosRunState
import com.altatix.client.Json
import com.altatix.client.request.PrVideoRequest
import com.altatix.client.request.RequirementReformatRequest
import com.altatix.client.request.RequirementSourceRequest
import com.altatix.client.request.ReviewTestRequest
import com.altatix.client.response.RequirementRunResponse
import com.altatix.client.response.ReviewRequirement
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import tools.jackson.databind.JsonNode
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.Executors

/**
 * The start: `java -jar review.jar [FOLDER]` reviews the git repository FOLDER and serves the
 * review's jobs as JSON over HTTP on 127.0.0.1 only, under `/api/bugreview/`.
 */
fun main(args: Array<String>) {
    val env = System.getenv()
    // With no argument the folder is the current directory. It is made absolute and normalized, so
    // "a/../b" becomes "b" under it.
    val folder = Path.of(args.firstOrNull() ?: ".").toAbsolutePath().normalize()
    val data = Path.of(env["REVIEW_DATA"] ?: Path.of(System.getProperty("user.home"), ".review").toString())
    // REVIEW_PORT must be a whole number or startup throws. With 0 the system picks a free port,
    // which is why the line below reads the bound port back from the server.
    val server = serve(ReviewApp(folder, data, env), env["REVIEW_PORT"]?.toInt() ?: 8790)
    println("Reviewing $folder at http://127.0.0.1:${server.address.port}/api/bugreview/")
}

/** Serves [app]'s routes on 127.0.0.1:[port] (0 for any free port). */
fun serve(app: ReviewApp, port: Int): HttpServer {
    // A backlog of 0 leaves the queue length to the system, and binding to loopback keeps other
    // machines from connecting.
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    // use closes the exchange after answer returns or throws, which ends the response either way.
    server.createContext("/api/bugreview/") { exchange -> exchange.use { app.answer(it) } }
    // Routes block their thread through runBlocking, git and file copying, so a cached pool gives
    // each concurrent request its own thread.
    server.executor = Executors.newCachedThreadPool()
    server.start()
    return server
}

/** The body of a request: the fields the routes read. */
private data class Body(
    val base: String = "",
    val head: String = "",
    val id: String = "",
    val end: String? = null,
    val name: String = "",
    val requirements: List<ReviewRequirement> = emptyList(),
    val runs: List<RequirementRunResponse> = emptyList(),
)

/** The real classes of the review back end, created once, and the routes onto their calls. */
class ReviewApp(private val folder: Path, data: Path, env: Map<String, String>) {
    private val project = ProjectContext()
    private val registry = ReviewTargetRegistry()
    /**
     * The repository gets the folder through a lambda and keeps its requirement sources under the
     * data folder.
     */
    private val repository = RequirementRepository(data, { folder }, RequirementSource.create(data))
    /**
     * The one EngineFiles instance fills the first three parameters of DefaultBugReview below.
     */
    private val engines = EngineFiles(data)
    /**
     * resolveKey ignores the base and keys a range by folder and head commit SHA, or null when git
     * knows no such head. loadCases reads tests, which is set later in construction, so the review
     * must not call it before construction ends.
     */
    private val keeping = DefaultBugReview.ReviewPorts(
        store = SnapshotFiles(data.resolve("runs")),
        resolveKey = { _, head -> headSha(folder, head)?.let { DefaultBugReview.Key(folder.toString(), it) } },
        loadFiles = { from, to -> FileDiff.read(folder, from, to).associateBy { it.path } },
        loadCases = { base, head -> tests.status(base, head).plan?.cases.orEmpty() },
    )
    private val review = DefaultBugReview(engines, engines, engines, repository, keeping, impact = null)
    /**
     * When no range is registered, the resolver falls back to suggestRange on the folder.
     */
    private val resolver = ReviewTargetResolver(registry, { folder.toString() }) { suggestRange(folder) }
    private val reformer: RequirementReformer =
        RequirementReformatter(CommandAiClient(env["REVIEW_AI_COMMAND"]), repository, review::fetchCanvas) { folder }
    private val exchanges = RecentExchanges()
    /**
     * A missing connections.json gives no connections, and then every resolve fails with a
     * QueryException.
     */
    private val connections = ConnectionResolver.read(data.resolve("connections.json"))
    private val db = env["REVIEW_DB"].orEmpty()
    private val ios = SimulatedIos()
    private val iosRun = IosRunState(ios, data.resolve("ios/screenshots"))
    private val started = System.currentTimeMillis()
    /**
     * associateBy keeps the last tool for a repeated name, so a tool listed later replaces an
     * earlier one with the same name. For ReadRowsTool, runCatching turns an unset or unknown
     * REVIEW_DB into showValues false instead of failing construction.
     */
    private val tools: Map<String, AgentTool> =
        (RequirementsAgent(repository, review::fetchCanvas, emptyList()).getToolSet().tools +
            ToolFactory.createTools(review, repository, resolver, project) { folder.toString() } +
            listOf(
                HttpRequestTool(HttpClient()) { exchanges.record(it.method, it.url, it.status) },
                ReadRowsTool(connections, db, runCatching { connections.resolve(db).sql.showValues }.getOrDefault(false), RowsKept()),
                IosDevicesTool(ios) { folder },
                IosRecordTool(ios, iosRun, data.resolve("ios/recordings"), { data.resolve("ios/recordings") }, { "" }),
                IosMaestroFlowTool(ios, iosRun, { folder }, { "" }),
                IosScreenshotTool(ios, iosRun, { data.resolve("ios/screenshots") }, { "" }),
                IosLogsTool(ios, iosRun) { started },
            ))
            .associateBy { it.name }
    private val recordings = ReviewRecordingCache(data.resolve("recordings"))
    private val agent = CommandAgentClient(env["REVIEW_AGENT_COMMAND"], folder)
    private val tests: ReviewTestService = ReviewTestService(
        agent, { _, _, _, _ -> }, review, repository, folder, recordings, data.resolve("captures"),
    )
    /**
     * recordings registers its cache here, which is how the cache and cache/clear routes reach it.
     */
    private val caches = CacheRegistry().also { recordings.registerCache(it) }
    private val traces = TraceFiles({ env["REVIEW_TRACE_VIEWER"]?.let { Path.of(it) } }, recordings)
    private val videos = PrVideoAgents(agent, recordings, { null }, { null }, CoroutineScope(SupervisorJob()), BlankRenderer())

    /**
     * Each handler gets the raw JSON and the same JSON read as Body. Routes that need a richer
     * request type read it from the raw JSON themselves.
     */
    private val routes: Map<String, suspend (JsonNode, Body) -> Any?> = mapOf(
        "review/open" to { _, b -> registry.register(folder.toString(), b.base, b.head) },
        "requirements/open" to { _, b -> repository.rememberRangeAndLoad(b.base, b.head) },
        "requirements/load" to { _, b -> repository.loadRequirements(b.base, b.head) },
        "requirements/source" to { json, _ -> repository.addSource(Json.mapper.treeToValue(json, RequirementSourceRequest::class.java)) },
        "requirements/source/remove" to { _, b -> repository.removeSource(b.base, b.head, b.id) },
        "requirements/sessions" to { _, b -> repository.listSessions(b.base, b.head) },
        "requirements/replace" to { _, b -> repository.replaceRequirements(b.base, b.head, b.requirements) },
        "requirements/runs" to { _, b -> repository.attachRuns(b.base, b.head, b.runs) },
        "requirements/confirm" to { _, b -> repository.confirmRequirements(b.base, b.head) },
        "requirements/skip" to { _, b -> repository.skipRequirements(b.base, b.head) },
        "requirements/reopen" to { _, b -> repository.reopenRequirements(b.base, b.head) },
        "requirements/reformat" to { json, _ -> reformer.reformatRequirement(Json.mapper.treeToValue(json, RequirementReformatRequest::class.java)) },
        "canvas" to { _, b -> review.fetchCanvas(b.base, b.head) },
        "review/acknowledge" to { _, b -> review.acknowledge(b.base, b.head) },
        "review/compare" to { _, b -> review.compareRuns(b.base, b.head, b.end) },
        "work" to { _, _ -> project.items() },
        "test/start" to { json, _ -> tests.start(Json.mapper.treeToValue(json, ReviewTestRequest::class.java)) },
        "test/status" to { _, b -> tests.status(b.base, b.head) },
        "video/generate" to { json, _ -> videos.generatePrVideo(Json.mapper.treeToValue(json, PrVideoRequest::class.java)) },
        "video/status" to { _, b -> videos.findOrFetch(b.base, b.head) },
        "video/stop" to { _, b -> videos.getOrGenerate(b.base, b.head) },
        "cache" to { _, _ -> caches.reports() },
        "cache/clear" to { _, b -> caches.clear(b.name) },
    )

    /** Answers one request: its route's result as JSON, or the failure's code and message. */
    fun answer(exchange: HttpExchange) {
        // Example: a path of /api/bugreview/test/status gives the route "test/status".
        val route = exchange.requestURI.path.removePrefix("/api/bugreview/")
        // Trace routes skip JSON handling entirely and answer with the file's bytes or a 404.
        if (route == "trace/file") return sendFile(exchange, traceId(exchange)?.let(traces::findFile))
        // Example: "trace/abc/index.html" passes the parts ["abc", "index.html"] to resolveSafe.
        if (route.startsWith("trace/")) return sendFile(exchange, traces.resolveSafe(route.removePrefix("trace/").split('/')))
        // The catches are tried in order: a CodedException keeps its own status, ReviewException
        // and ToolFailure give 400, and any other exception gives 500 with its message or its
        // class name.
        val (code, reply) = try {
            val bytes = exchange.requestBody.readAllBytes()
            // An empty body reads as an empty object, so Body takes its defaults and routes that
            // need no fields work without a body.
            val json = if (bytes.isEmpty()) Json.mapper.createObjectNode() else Json.mapper.readTree(bytes)
            // runBlocking holds this pool thread until the route's suspend call finishes.
            200 to runBlocking { call(route, json) }
        } catch (e: CodedException) {
            e.code to mapOf("error" to e.message)
        } catch (e: ReviewException) {
            400 to mapOf("error" to e.message)
        } catch (e: ToolFailure) {
            400 to mapOf("error" to e.message)
        } catch (e: Exception) {
            500 to mapOf("error" to (e.message ?: e.javaClass.simpleName))
        }
        val out = Json.mapper.writeValueAsBytes(reply)
        exchange.responseHeaders.set("Content-Type", "application/json")
        // The whole reply is serialized first, so its exact length can be sent before the body.
        exchange.sendResponseHeaders(code, out.size.toLong())
        exchange.responseBody.write(out)
    }

    /** The KEY/NAME of `trace/file?id=KEY/NAME`: the cached file it names. */
    private fun traceId(exchange: HttpExchange): String? =
        exchange.requestURI.rawQuery.orEmpty().split('&').firstOrNull { it.startsWith("id=") }
            ?.let { URLDecoder.decode(it.removePrefix("id="), Charsets.UTF_8) }

    /** Sends [file] with its content type, or 404 when there is none. */
    private fun sendFile(exchange: HttpExchange, file: Path?) {
        if (file == null) {
            // A length of -1 tells the server there is no body.
            exchange.sendResponseHeaders(404, -1)
            return
        }
        exchange.responseHeaders.set("Content-Type", Files.probeContentType(file) ?: "application/octet-stream")
        // The file's size is sent as the length and the file is then streamed as the body.
        exchange.sendResponseHeaders(200, Files.size(file))
        Files.copy(file, exchange.responseBody)
    }

    private suspend fun call(route: String, json: JsonNode): Any? {
        // Tool routes skip Body. The tool gets the raw JSON as its arguments and a ToolContext
        // with an empty message id.
        if (route.startsWith("tools/")) {
            val tool = tools[route.removePrefix("tools/")] ?: throw CodedException(404, "No tool $route.")
            return tool.execute(json, ToolContext())
        }
        val handler = routes[route] ?: throw CodedException(404, "No route $route.")
        return handler(json, Json.mapper.treeToValue(json, Body::class.java))
    }
}

/** What `git -C folder args` prints, or null when git fails. */
internal fun git(folder: Path, vararg args: String): String? {
    // Standard error is discarded, so a failure shows only as a nonzero exit.
    val process = ProcessBuilder(listOf("git", "-C", folder.toString()) + args)
        .redirectError(ProcessBuilder.Redirect.DISCARD).start()
    // All output is read before waitFor, so a large output cannot fill the pipe and stall git.
    val out = process.inputStream.bufferedReader().readText()
    // Any nonzero exit gives null even when something was printed.
    return out.takeIf { process.waitFor() == 0 }
}

/** The commit SHA of [head] in [folder] (WORKTREE: the folder's HEAD), or null when git knows none. */
internal fun headSha(folder: Path, head: String): String? =
    git(folder, "rev-parse", "--verify", "-q", if (head == "WORKTREE") "HEAD" else "$head^{commit}")?.trim()

/** The range to review when none is open: the uncommitted changes against HEAD, else the last commit. */
internal fun suggestRange(folder: Path): Pair<String, String>? = when {
    // A repository with no commit yet has no HEAD and gets no range.
    git(folder, "rev-parse", "--verify", "-q", "HEAD") == null -> null
    // Only tracked changes count because untracked files are excluded. If git fails, isNullOrBlank
    // is true and the next case is tried.
    !git(folder, "status", "--porcelain", "--untracked-files=no").isNullOrBlank() -> "HEAD" to "WORKTREE"
    // A repository with exactly one commit has no HEAD~1 and falls through to null.
    git(folder, "rev-parse", "--verify", "-q", "HEAD~1") != null -> "HEAD~1" to "HEAD"
    else -> null
}
