/*
 * Holds the live state of one review test run and turns it into response objects. Each setter
 * stores its value and then calls bump, which advances a version counter and the update time, so
 * anything watching versions can tell that something changed; setState also calls onStateChange.
 * The hunk tracker is handed the same bump. Turn text reaches ingestPlan, which does nothing until
 * setPlan has supplied the hunks. toPlanResponse then merges the parsed cases with results taken
 * from qa-results blocks, and after markFinished any case still without a result is reported as
 * not reached.
 */
package com.altatix.bugreview.test

import com.altatix.bugreview.qa.QaPlanReader
import com.altatix.client.Json
import com.altatix.client.request.ReviewTestRequest
import com.altatix.client.response.DraftLogLine
import com.altatix.client.response.QaCaseResponse
import com.altatix.client.response.QaPlanResponse
import com.altatix.client.response.ReviewTestResponse
import com.altatix.client.response.UnexercisedHunkResponse
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import app.review.HunkTracker
import tools.jackson.core.JacksonException
import tools.jackson.databind.JsonNode

class TestRun(
    val request: ReviewTestRequest,
    private val onStateChange: () -> Unit,
) {
    /**
     * Counter that every change advances through bump. It is exposed read-only as versions.
     */
    private val version = MutableStateFlow(0L)
    val versions: StateFlow<Long> = version.asStateFlow()

    @Volatile
    var updatedAt: Long = System.currentTimeMillis()
        private set

    /**
     * The tracker gets bump as its callback, so its calls advance the same version as the setters
     * here.
     */
    val tracker = HunkTracker(::bump)

    @Volatile
    var job: Job? = null

    @Volatile
    var headSha: String? = null
        private set

    @Volatile
    var provider: String = request.provider

    @Volatile
    var summary: String? = null

    @Volatile
    var state: String = "starting"
        private set

    @Volatile
    private var draft = false

    @Volatile
    private var checkRunUrl: String? = null

    /**
     * Hunks and names from setPlan. While this is null, ingestPlan and toPlanResponse both return
     * null.
     */
    @Volatile
    private var plan: Pair<List<String>, Set<String>>? = null

    /**
     * The reading that found a plan. It is only stored when noPlan is false, so once it is set
     * later text only adds results.
     */
    @Volatile
    private var reading: QaPlanReader.Reading? = null

    /**
     * The last non-blank text that held no plan. It is shown as testNote until a plan is found.
     */
    @Volatile
    private var planNote: String? = null

    /**
     * Keyed by the uppercased case id.
     */
    @Volatile
    private var resultsById: Map<String, CaseResult> = emptyMap()

    @Volatile
    private var finished = false

    /**
     * update increments atomically, so concurrent bumps each count. updatedAt is a plain volatile
     * write, so the last writer wins.
     */
    private fun bump() {
        updatedAt = System.currentTimeMillis()
        version.update { it + 1 }
    }

    fun updateHeadSha(sha: String?) {
        headSha = sha
        bump()
    }

    fun setState(value: String) {
        state = value
        bump()
        // The callback runs after bump, so it already sees the new version.
        onStateChange()
    }

    fun setDraft(value: Boolean) {
        draft = value
        bump()
    }

    fun setCheckRunUrl(url: String?) {
        checkRunUrl = url
        bump()
    }

    fun markFinished() {
        finished = true
        bump()
    }

    /**
     * The log defaults to the tracker's current entries and done defaults to true. The plan comes
     * from toPlanResponse and is null before setPlan.
     */
    fun toResponse(
        log: List<DraftLogLine> = tracker.entries(),
        done: Boolean = true,
    ) = ReviewTestResponse(
        state = state,
        headSha = headSha,
        provider = provider,
        draft = draft,
        checkRunUrl = checkRunUrl,
        log = log,
        done = done,
        plan = toPlanResponse(),
    )

    /** The hunks and names that a plan read later is matched against. */
    fun setPlan(
        hunks: List<String>,
        names: Set<String>,
    ) {
        plan = hunks to names
    }

    /**
     * Reads the test plan out of a turn's text until a usable one has been found, and records
     * the case results the text carries. Returns the plan only when this call found it, and
     * does nothing before the hunks are set.
     */
    fun ingestPlan(text: String): QaPlanReader.Reading? {
        val (hunks, names) = plan ?: return null
        var firstPlan: QaPlanReader.Reading? = null
        // Plans are read only until one has been found. Text that arrives after that is scanned
        // for results alone.
        if (reading == null || reading?.noPlan == true) {
            val read = QaPlanReader.read(text, hunks, names)
            when {
                !read.noPlan -> {
                    reading = read
                    firstPlan = read
                    planNote = null
                    bump()
                }
                // Blank text keeps the earlier note rather than clearing it.
                text.isNotBlank() -> {
                    planNote = text
                    bump()
                }
            }
        }
        val results = CaseResult.parseResults(text)
        if (results.isNotEmpty()) {
            // Map addition replaces older results for the same id. For example, stored {Q1:
            // failed} plus new Q1 passed and Q2 failed gives {Q1: passed, Q2: failed}. associateBy
            // keeps the last entry when an id repeats within one text.
            resultsById = resultsById + results.associateBy { it.id }
            bump()
        }
        return firstPlan
    }

    /** The plan with its case results, or null before the hunks are set. */
    fun toPlanResponse(): QaPlanResponse? {
        val (hunks, _) = plan ?: return null
        // Before any plan is read, every hunk is listed as unmentioned and as not exercised, with
        // the note as testNote.
        val read =
            reading ?: return QaPlanResponse(
                cases = emptyList(),
                unexercised = emptyList(),
                unmentioned = hunks,
                hunkCount = hunks.size,
                dropped = emptyList(),
                testNote = planNote,
                notExercised = hunks.map { UnexercisedHunkResponse(it, "not mentioned by the plan") },
            )
        val cases =
            read.cases.map { case ->
                val result = resultsById[case.id.uppercase()]
                QaCaseResponse(
                    id = case.id,
                    kind = case.kind,
                    requirement = case.requirement,
                    title = case.title,
                    why = case.why,
                    hunks = case.hunks,
                    reached = case.reached,
                    unmatched = case.unmatched,
                    rejected = case.rejected,
                    result = result?.result ?: if (finished) "not_reached" else null,
                    detail = result?.detail ?: if (finished) "The run ended before this case reported a result." else null,
                    at = result?.at,
                    notReal = result?.notReal ?: emptyList(),
                    leftBehind = result?.leftBehind ?: emptyList(),
                )
            }
        val unexercised = read.unexercised.map { UnexercisedHunkResponse(it.hunk, it.why) }
        return QaPlanResponse(
            cases = cases,
            unexercised = unexercised,
            unmentioned = read.unmentioned,
            hunkCount = hunks.size,
            dropped = read.dropped,
            notExercised = buildUnexercised(hunks, cases, unexercised, read.unmentioned),
        )
    }

    /**
     * Returns each hunk not covered by a passed or failed case, with a reason. The plan's own
     * reason comes first, then "not mentioned", and otherwise the naming cases. For example, hunk
     * h named by Q1 (no result yet) and Q2 (not_reached) gives "named only by Q1, Q2, which has
     * not finished".
     */
    private fun buildUnexercised(
        hunks: List<String>,
        cases: List<QaCaseResponse>,
        notTested: List<UnexercisedHunkResponse>,
        unmentioned: List<String>,
    ): List<UnexercisedHunkResponse> {
        // Only cases that passed or failed count as having tested their hunks.
        val tested = HashSet<String>()
        for (case in cases) {
            if (case.result in completedResults) tested.addAll(case.hunks)
        }
        // associate keeps the last reason when a hunk appears twice.
        val noted = notTested.associate { it.hunk to it.why }
        val unmentionedSet = unmentioned.toSet()
        return hunks
            .filter { it !in tested }
            .map { hunk ->
                val why =
                    noted[hunk]
                        ?: when {
                            hunk in unmentionedSet -> "not mentioned by the plan"
                            else -> {
                                val named = cases.filter { hunk in it.hunks }
                                // Any pending case marks the hunk as not finished, even if the
                                // others were not reached.
                                val pending = named.any { it.result == null }
                                val state = if (pending) "which has not finished" else "which was not reached"
                                "named only by ${named.joinToString { it.id }}, $state"
                            }
                        }
                UnexercisedHunkResponse(hunk, why)
            }
    }

    internal data class CaseResult(
        val id: String,
        val result: String,
        val detail: String,
        val notReal: List<String>,
        val leftBehind: List<String>,
        val at: Long,
    ) {
        companion object {
            /** The results of each complete [tag] block of [text]: qa-results, or requirement-results. */
            fun parseResults(text: String, tag: String = "qa-results"): List<CaseResult> {
                val results = ArrayList<CaseResult>()
                var cursor = 0
                while (true) {
                    val open = text.indexOf("```$tag", cursor)
                    if (open < 0) break
                    // Content begins after the newline that follows the opening fence. A fence
                    // with no newline after it ends the scan.
                    val contentStart = text.indexOf('\n', open).takeIf { it >= 0 } ?: break
                    // An unclosed block ends the scan, so a block still being written is ignored
                    // until its closing fence arrives.
                    val close = text.indexOf("```", contentStart).takeIf { it >= 0 } ?: break
                    // The cursor moves past the closing fence before parsing, so bad JSON or a
                    // non-array skips only that block.
                    cursor = close + 3
                    val tree =
                        try {
                            Json.mapper.readTree(text.substring(contentStart + 1, close))
                        } catch (e: JacksonException) {
                            continue
                        }
                    if (!tree.isArray) continue
                    for (i in 0 until tree.size()) {
                        val node = tree[i]
                        // Entries without an id are skipped. For example, {"id":"
                        // q1","result":"Not reached","command":"make test"} yields id Q1, result
                        // not_reached and detail "Ran: make test".
                        val id = node.path("id").asString("").trim().uppercase()
                        if (id.isEmpty()) continue
                        // The result is lowercased, and spaces and hyphens become underscores, so
                        // "Not-Reached" and "not reached" both become not_reached.
                        val result =
                            node
                                .path("result")
                                .asString("")
                                .trim()
                                .lowercase()
                                .replace(' ', '_')
                                .replace('-', '_')
                        val detail = node.path("detail").asString("").trim()
                        val command = node.path("command").asString("").trim()
                        val evidence = if (command.isEmpty()) "" else "Ran: $command"
                        results.add(
                            CaseResult(
                                id = id,
                                result = result,
                                detail = listOf(detail, evidence).filter { it.isNotEmpty() }.joinToString(". "),
                                notReal = node.readStrings("not_real", "notReal"),
                                leftBehind = node.readStrings("left_behind", "leftBehind"),
                                at = System.currentTimeMillis(),
                            ),
                        )
                    }
                }
                return results
            }

            private fun JsonNode.readStrings(vararg keys: String): List<String> {
                // The first key whose value is an array is the answer.
                val array = keys.map { path(it) }.firstOrNull { it.isArray } ?: return emptyList()
                return (0 until array.size())
                    .map {
                        // Blank entries are dropped after trimming.
                        array[it].asString("").trim()
                    }.filter { it.isNotEmpty() }
            }
        }
    }

    private companion object {
        /**
         * Only these two results count as having tested a case's hunks. not_reached, a pending
         * result or any other value does not.
         */
        val completedResults = setOf("passed", "failed")
    }

}
