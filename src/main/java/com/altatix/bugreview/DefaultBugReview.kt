package com.altatix.bugreview

import app.review.AnalysisException
import app.review.BriefingSource
import app.review.CanvasAssembler
import app.review.CodedException
import app.review.FileDiff
import app.review.RequirementRepository
import app.review.ReviewClient
import app.review.ReviewService
import app.review.SnapshotStore
import app.review.StaticAnalyzer
import com.altatix.client.response.CanvasReachedEntry
import com.altatix.client.response.DeltaFindingResponse
import com.altatix.client.response.QaCaseResponse
import com.altatix.client.response.ReviewCanvasResponse
import com.altatix.client.response.ReviewDraftResponse
import com.altatix.client.response.ReviewRequirementsResponse
import com.altatix.client.response.SneakResponse
import com.altatix.client.response.StaticAnalysisResponse
import com.altatix.codereview.analysis.delta.RunComparison
import com.altatix.codereview.store.RunSnapshot
import com.altatix.impact.ImpactManager
import com.altatix.impact.ReachedEntry
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible

/**
 * Implements ReviewService from the briefing, scanner and draft sources. A null requirements
 * repository, keeping wiring or impact engine turns that feature off rather than failing.
 */
internal class DefaultBugReview(
    private val briefing: BriefingSource,
    private val analysis: StaticAnalyzer,
    private val drafts: ReviewClient,
    private val requirements: RequirementRepository?,
    private val keeping: ReviewPorts?,
    private val impact: ImpactManager?,
) : ReviewService {

    // Builds the full canvas, impact included; no snapshot is recorded.
    override suspend fun fetchCanvas(from: String, to: String): ReviewCanvasResponse =
        buildCanvas(from, to).canvas

    /**
     * Skips both the per-story impact and the range impact, so the canvas carries empty impacts
     * and file diffs.
     */
    override suspend fun loadCanvas(from: String, to: String): ReviewCanvasResponse =
        buildCanvas(from, to, withImpact = false).canvas

    // The drafted review comes from the draft source as it is.
    override suspend fun fetchReviewDraft(from: String, to: String): ReviewDraftResponse =
        drafts.fetchReviewDraft(from, to)

    /**
     * Returns before any fetch when keeping is not wired. Otherwise it builds the full canvas,
     * impact included, only to record its comparison data.
     */
    override suspend fun acknowledge(from: String, to: String) {
        keeping ?: return
        recordReview(from, to, buildCanvas(from, to))
    }

    /**
     * Every early exit returns empty marks. The stored run is looked up under from..(end ?: to),
     * while the current data is always rebuilt for from..to.
     */
    override suspend fun compareRuns(from: String, to: String, end: String?): RunComparison.Marks {
        val ports = keeping ?: return RunComparison.Marks(emptyMap(), emptyMap(), emptyMap())
        if (!ports.enabled(from, to)) return RunComparison.Marks(emptyMap(), emptyMap(), emptyMap())
        val key = ports.resolveKey(from, to) ?: return RunComparison.Marks(emptyMap(), emptyMap(), emptyMap())
        // The store lookup blocks, so it runs on the IO pool; cancelling the caller interrupts
        // that thread.
        val snapshot = runInterruptible(Dispatchers.IO) { findSnapshot(ports, key, from, end, to) }
            ?: return RunComparison.Marks(emptyMap(), emptyMap(), emptyMap())
        // A full canvas, impact included, is built only for its comparison half.
        val current = buildCanvas(from, to).comparison
        val files = ports.loadFiles(snapshot.headSha, key.headSha)
        return RunComparison.compare(snapshot, current, files)
    }

    /**
     * All fetches start at once inside one scope. An uncaught failure, such as from fetchSneak,
     * fails the call and cancels the other fetches.
     */
    private suspend fun buildCanvas(from: String, to: String, withImpact: Boolean = true): ReviewOutcome = coroutineScope {
        val sneakDeferred = async { briefing.fetchSneak(from, to) }
        val analysisDeferred = async { analyzeStatic(from, to) }
        val draftDeferred = async { fetchDraft(from, to) }
        val requirementsDeferred = async { fetchRequirements(from, to) }
        // The range impact runs alongside the other fetches; a failure yields no file diffs.
        val impactDeferred = async { if (!withImpact) null else impact?.let { engine -> runCatching { engine.analyzeRange(from, to) }.getOrNull() } }
        // Sneak is awaited first because the story impact needs it; the other fetches keep running
        // meanwhile.
        val sneak = sneakDeferred.await()
        // Impact needs the awaited sneak summary; it is skipped when withImpact is off.
        val impacts = if (withImpact) impactsFor(from, to, sneak) else emptyMap()
        val result = analysisDeferred.await()
        val reqs = requirementsDeferred.await()
        val fileDiffs = impactDeferred.await()?.fileDiffs ?: emptyMap()
        val draft = draftDeferred.await()
        val canvas = CanvasAssembler.buildCanvas(sneak = sneak, staticAnalysisResult = result.response, analysisId = result.error, draftResult = draft, requirementsResult = reqs, evidenceByStory = impacts, classifiers = fileDiffs)
        // The QA cases and the current head-side findings are kept for the run delta,
        // not shown on the canvas.
        val cases = keeping?.loadCases?.invoke(from, to).orEmpty()
        // Only head-side findings count for the delta, reduced to the fields the comparison uses.
        val currentFindings = result.response?.findings.orEmpty()
            .filter { it.side == "head" }
            .map { DeltaFindingResponse(it.analyzer, it.rule, it.title, it.file, it.line, it.severity, it.message) }
        val requirementRuns = reqs?.runs.orEmpty()
        ReviewOutcome(canvas, RunComparison.Current(currentFindings, cases, requirementRuns))
    }

    // The change-map impact for every story. Maps each story's changed symbols into
    // the impact engine's input (the symbol's before/after spans, or a whole file
    // without symbols), runs the impact diff, and flattens each result to the canvas
    // entries keyed by story id. An empty map when no impact engine is wired or the
    // diff fails.
    private suspend fun impactsFor(from: String, to: String, sneak: SneakResponse): Map<String, List<CanvasReachedEntry>> {
        val engine = impact ?: return emptyMap()
        // Stories with a duplicate id collapse, and the last one wins. Example: a chapter with
        // symbols in A.kt and files A.kt and B.kt yields one span per symbol plus a whole-file
        // span for B.kt.
        val changed = sneak.stories.associate { story ->
            val spans = story.chapters.flatMap { chapter ->
                val symbolFiles = chapter.symbols.map { it.file }.toSet()
                chapter.symbols.map {
                    // A missing base or head side gives null offsets for that side.
                    ImpactManager.ChangedSpan(it.file, it.baseFile, it.base?.start, it.base?.end, it.head?.start, it.head?.end)
                } + chapter.files.filter { it.path !in symbolFiles }.map {
                    ImpactManager.ChangedSpan(it.path)
                }
            }
            story.id to spans
        }
        // Any failure of the impact diff yields an empty map, and the canvas ships without
        // impacts.
        return runCatching {
            engine.analyzeChanges(from, to, changed).mapValues { (_, result) -> result.allEntries().map { it.toCanvasEntry() } }
        }.getOrDefault(emptyMap())
    }

    private fun ReachedEntry.toCanvasEntry() = CanvasReachedEntry(
        id = id,
        qualified = qualified,
        kind = kind.id,
        why = why,
        file = file,
        line = line,
        hops = hops,
        viaBoundary = viaBoundary,
    )

    // Requirement failures are non-fatal: the canvas ships without requirement findings.
    private suspend fun fetchRequirements(from: String, to: String): ReviewRequirementsResponse? {
        val repository = requirements ?: return null
        return try {
            repository.loadRequirements(from, to)
        } catch (_: CodedException) {
            null
        }
    }

    // Scanner failures are non-fatal: the canvas ships without scanner findings.
    private suspend fun analyzeStatic(from: String, to: String): AnalysisResult = try {
        AnalysisResult(analysis.analyze(from, to), error = null)
    } catch (e: AnalysisException) {
        // The scanner's message reaches the canvas in place of findings.
        AnalysisResult(response = null, error = e.message)
    }

    // Draft failures degrade to no draft, never to a hard failure.
    private suspend fun fetchDraft(from: String, to: String): ReviewDraftResponse? = try {
        drafts.fetchReviewDraft(from, to)
    } catch (_: AnalysisException) {
        null
    }

    // Record a local review run: the current findings, QA cases and requirements are
    // stored under the resolved (workspace, head-sha) key. Skipped entirely when
    // keeping is not wired or the gate is off. The store is written on Dispatchers.IO.
    private suspend fun recordReview(from: String, to: String, outcome: ReviewOutcome) {
        val ports = keeping ?: return
        if (!ports.enabled(from, to)) return
        val key = ports.resolveKey(from, to) ?: return
        // Each recording gets a fresh random id, so repeated acknowledgements of the same range
        // store separate runs.
        val snapshot = RunSnapshot(
            id = UUID.randomUUID().toString(),
            workspace = key.workspace,
            range = "$from..$to",
            headSha = key.headSha,
            capturedAtMillis = ports.clock(),
            findings = outcome.comparison.findings,
            cases = outcome.comparison.cases,
            requirements = outcome.comparison.requirements,
        )
        runInterruptible(Dispatchers.IO) { saveSnapshot(ports, snapshot) }
    }

    private fun findSnapshot(ports: ReviewPorts, key: Key, start: String, end: String?, fallback: String): RunSnapshot? {
        // With no end the range is start..fallback. For example, start "a" and end null with
        // fallback "b" give "a..b".
        val range = "$start..${end ?: fallback}"
        return ports.store.find(key.workspace, range, key.headSha)
    }

    private fun saveSnapshot(ports: ReviewPorts, snapshot: RunSnapshot) {
        ports.store.save(snapshot)
    }

    private class AnalysisResult(val response: StaticAnalysisResponse?, val error: String?)

    // The canvas plus the current run's data for the delta.
    private class ReviewOutcome(val canvas: ReviewCanvasResponse, val comparison: RunComparison.Current)

    // The local review wiring: the run store and everything the recorder and delta
    // need to key, capture and compare a run. A null instance disables recording.
    class ReviewPorts(
        val store: SnapshotStore,
        val resolveKey: suspend (String, String) -> Key?,
        val loadFiles: suspend (String, String) -> Map<String, FileDiff>,
        val loadCases: suspend (String, String) -> List<QaCaseResponse> = { _, _ -> emptyList() },
        val enabled: suspend (String, String) -> Boolean = { _, _ -> true },
        val clock: () -> Long = { System.currentTimeMillis() },
    )

    // The identity a locally reviewed range is stored under: its workspace and head SHA.
    data class Key(val workspace: String, val headSha: String)
}
