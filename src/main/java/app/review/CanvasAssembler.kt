/*
 * Builds a review canvas response by merging a preview of a change range with optional
 * static-analysis, model-draft and requirements results. The single public entry, buildCanvas,
 * combines the comments from both sources and places them onto chapters or an elsewhere bucket. It
 * orders stories by state rank and expands each through buildStory, buildChange and buildHunks. It
 * then derives the summaries, the confirmation brief from the finished stories, and the action
 * plan that uses the brief and summaries. A missing pipeline result becomes an empty list, zero,
 * null or "none" instead of an error.
 */
package app.review

import com.altatix.bugreview.ConfirmBrief
import com.altatix.bugreview.PlacedComments
import com.altatix.bugreview.StoryState
import com.altatix.client.response.CanvasAnalysis
import com.altatix.client.response.CanvasChange
import com.altatix.client.response.CanvasDraft
import com.altatix.client.response.CanvasFile
import com.altatix.client.response.CanvasHunk
import com.altatix.client.response.CanvasLink
import com.altatix.client.response.CanvasReachedEntry
import com.altatix.client.response.CanvasStats
import com.altatix.client.response.CanvasStory
import com.altatix.client.response.ReviewCanvasResponse
import com.altatix.client.response.ReviewDraftResponse
import com.altatix.client.response.ReviewRequirementsResponse
import com.altatix.client.response.SneakCase
import com.altatix.client.response.SneakChapter
import com.altatix.client.response.SneakFile
import com.altatix.client.response.SneakResponse
import com.altatix.client.response.SneakStory
import com.altatix.client.response.StaticAnalysisResponse
import com.altatix.impact.diff.SemanticKind

/** Assembles [ReviewCanvasResponse] from the pipeline outputs. */
internal object CanvasAssembler {
    /**
     * Only sneak is required; each nullable result stands for a pipeline stage that produced
     * nothing. A story missing from evidenceByStory gets an empty reached list, and a file mapped
     * to null in classifiers is treated the same as an absent file.
     */
    fun buildCanvas(
        sneak: SneakResponse,
        staticAnalysisResult: StaticAnalysisResponse?,
        analysisId: String?,
        draftResult: ReviewDraftResponse?,
        requirementsResult: ReviewRequirementsResponse?,
        evidenceByStory: Map<String, List<CanvasReachedEntry>>,
        classifiers: Map<String, HunkClassifier?>,
    ): ReviewCanvasResponse {
        // Analysis comments and model draft comments are combined; each carries a source label.
        val comments = ReviewComments.combine(staticAnalysisResult, draftResult)
        // Placement happens once, before stories are built, so each chapter can look up its
        // comments by number and the leftovers can go to both the brief and the response.
        val placed = CommentPlacer.placeComments(sneak.stories, comments)
        // Used to resolve link endpoints to titles; if story ids repeat, associate keeps the title
        // of the last one.
        val titlesById = sneak.stories.associate { it.id to it.title }
        // sortedWith is stable, so stories with equal rank keep the order sneak listed them in.
        val storyStates =
            sneak.stories.map { story -> story to StoryState.from(story) }.sortedWith(compareBy { it.second.rank })
        // Built from the sorted list, so the canvas and the brief see stories in rank order.
        val canvasStories =
            storyStates.map { (story, state) ->
                buildStory(
                    story,
                    state,
                    placed,
                    sneak,
                    titlesById,
                    evidenceByStory[story.id].orEmpty(),
                    classifiers,
                )
            }
        // Chapters are gathered from the unsorted stories; only counts are taken from them, so
        // order does not matter here.
        val allChapters = sneak.stories.flatMap { it.chapters }

        // Static-analysis summary.
        val staticAnalysis =
            CanvasAnalysis(
                tools = staticAnalysisResult?.ran.orEmpty(),
                failed = staticAnalysisResult?.failed.orEmpty(),
                notes = staticAnalysisResult?.notes.orEmpty(),
                comments = comments.count { it.origin == "analysis" },
                anchored = comments.count { it.origin == "analysis" && it.verdict != null },
                muted = staticAnalysisResult?.muted ?: 0,
                files = staticAnalysisResult?.files ?: 0,
                millis = staticAnalysisResult?.millis ?: 0L,
                triageModel = staticAnalysisResult?.triageModel,
                triageNotes = staticAnalysisResult?.triageNotes.orEmpty(),
                analysisId = analysisId,
            )

        // Model draft summary; "none" when no draft state is available.
        val draft =
            CanvasDraft(
                state = draftResult?.state ?: "none",
                comments = comments.count { it.origin != "analysis" },
                model = draftResult?.model,
                provider = draftResult?.provider,
            )

        // Only requirements the reviewer confirmed feed the brief; the draft's own requirements
        // are passed alongside.
        val confirmedRequirements = requirementsResult?.takeIf { it.state == "confirmed" }?.requirements.orEmpty()
        // The brief takes the assembled canvas stories, so it must come after canvasStories and
        // before the action plan that consumes it.
        val brief =
            ConfirmBrief.fromAudit(
                base = sneak.base,
                head = sneak.head,
                stories = canvasStories,
                comments = placed.elsewhere,
                requirements = confirmedRequirements,
                verdicts = draftResult?.requirements.orEmpty(),
            )

        // Positional arguments: a chapter counts as risky when any of its tags has risk set, for
        // example three chapters with one risky tag among them gives 1.
        val stats =
            CanvasStats(
                sneak.files,
                sneak.added,
                sneak.removed,
                allChapters.size,
                allChapters.count { chapter -> chapter.tags.any { it.risk } },
                allChapters.count { it.untested },
                comments.size, // every comment, whatever its source
                sneak.minutes,
            )

        // Skimmed files come first and skipped files after them, each flagged so the two groups
        // stay distinguishable in one list.
        val files =
            buildList {
                sneak.skim.mapTo(this) { buildFile(it, skipped = false) }
                sneak.skip.mapTo(this) { buildFile(it, skipped = true) }
            }

        // Every chapter counts as an unreviewed commit here, and the literal head value "WORKTREE"
        // marks the range as uncommitted changes.
        val actions =
            ActionPlanner.buildActions(
                brief = brief,
                analysis = staticAnalysis,
                draft = draft,
                testing = sneak.testing,
                unreviewedCommits = allChapters.size,
                rangeFiles = sneak.files,
                uncommitted = sneak.head == "WORKTREE",
            )

        // The raw requirements result is returned whatever its state, even though only a confirmed
        // one fed the brief.
        return ReviewCanvasResponse(
            base = sneak.base,
            head = sneak.head,
            casesReady = sneak.casesReady,
            stats = stats,
            areas = sneak.areas,
            stories = canvasStories,
            elsewhere = placed.elsewhere,
            analysis = staticAnalysis,
            draft = draft,
            rest = files,
            actions = actions,
            requirements = requirementsResult,
        )
    }

    /**
     * Links are filtered in both directions against this story's id; an edge whose other end has
     * no known title is dropped instead of producing a link without a title.
     */
    private fun buildStory(
        story: SneakStory,
        state: StoryState,
        placed: PlacedComments,
        sneak: SneakResponse,
        titlesById: Map<String, String>,
        reached: List<CanvasReachedEntry>,
        classifiers: Map<String, HunkClassifier?>,
    ): CanvasStory {
        // Cases are keyed by chapter number, so a case whose chapter matches none of this story's
        // chapters is never shown.
        val casesByChapter = story.checks.cases.groupBy { it.chapter }
        val changes =
            story.chapters.map { chapter ->
                buildChange(chapter, placed, casesByChapter[chapter.number].orEmpty(), classifiers)
            }
        val outgoing =
            sneak.links
                .filter { it.from == story.id }
                .mapNotNull { edge -> titlesById[edge.to]?.let { CanvasLink(edge.to, it, edge.names) } }
        val incoming =
            sneak.links
                .filter { it.to == story.id }
                .mapNotNull { edge -> titlesById[edge.from]?.let { CanvasLink(edge.from, it, edge.names) } }
        return CanvasStory(
            id = story.id,
            title = story.title,
            state = state.id,
            changes = changes,
            outbound = outgoing,
            inbound = incoming,
            commands = story.checks.commands,
            steps = story.checks.steps,
            reached = reached,
        )
    }

    /**
     * Comments come from the placement map by chapter number; a chapter with no placed comments
     * gets an empty list.
     */
    private fun buildChange(
        chapter: SneakChapter,
        placed: PlacedComments,
        cases: List<SneakCase>,
        classifiers: Map<String, HunkClassifier?>,
    ): CanvasChange =
        CanvasChange(
            id = chapter.number,
            title = chapter.title,
            area = chapter.area,
            why = chapter.why,
            tags = chapter.tags,
            untested = chapter.untested,
            hunks = buildHunks(chapter, classifiers),
            tests = chapter.tests,
            comments = placed.byChange[chapter.number].orEmpty(),
            cases = cases,
            caption = chapter.caption,
            captionAt = chapter.captionAt,
            caseId = chapter.caseId,
            diagrams = chapter.diagrams,
        )

    /**
     * Produces symbol-level hunks first, then one whole-file hunk for each changed file that none
     * of the chapter's symbols touches.
     */
    private fun buildHunks(
        chapter: SneakChapter,
        classifiers: Map<String, HunkClassifier?>,
    ): List<CanvasHunk> {
        // Example: symbols in a.kt and a.kt with files a.kt and b.kt gives two symbol hunks plus
        // one file hunk for b.kt only.
        val chapterFiles = chapter.symbols.mapTo(HashSet()) { it.file }
        // The symbol's base and head ranges are passed as old and new bounds; a symbol with no
        // base, such as an added one, passes null for the old side.
        val symbolHunks: List<CanvasHunk> =
            chapter.symbols.map { symbol ->
                // Files without a classifier, and plain CHANGE classifications, carry no semantic kind.
                val classification =
                    classifiers[symbol.file]
                        ?.classify(
                            oldStart = symbol.base?.start,
                            oldEnd = symbol.base?.end,
                            newStart = symbol.head?.start,
                            newEnd = symbol.head?.end,
                        )
                        ?.takeIf { it.kind != SemanticKind.CHANGE }
                // A blank label is turned into null, so a classification can have a kind but no
                // label.
                CanvasHunk(
                    file = symbol.file,
                    baseFile = symbol.baseFile,
                    base = symbol.base,
                    head = symbol.head,
                    name = symbol.name,
                    status = symbol.status,
                    what = symbol.what,
                    semantic = classification?.kind?.id,
                    semanticLabel = classification?.label?.takeIf { it.isNotBlank() },
                )
            }
        // Whole-file hunks have no ranges or name, only path, status and the file-level
        // classification.
        val fileHunks: List<CanvasHunk> =
            chapter.files
                .filter { it.path !in chapterFiles }
                .map { file ->
                    val classification =
                        classifiers[file.path]?.classifyFile()?.takeIf { it.kind != SemanticKind.CHANGE }
                    CanvasHunk(
                        file = file.path,
                        status = file.status,
                        semantic = classification?.kind?.id,
                        semanticLabel = classification?.label?.takeIf { it.isNotBlank() },
                    )
                }
        // Order matters to readers of the list: symbol hunks always precede file hunks.
        return symbolHunks + fileHunks
    }

    /**
     * A direct field copy, except that skipped is set by the caller from which list the file came.
     */
    private fun buildFile(
        file: SneakFile,
        skipped: Boolean,
    ): CanvasFile =
        CanvasFile(
            path = file.path,
            status = file.status,
            added = file.added,
            removed = file.removed,
            area = file.area,
            why = file.why,
            skipped = skipped,
        )
}
