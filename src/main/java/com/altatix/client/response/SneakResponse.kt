package com.altatix.client.response

/**
 * The briefing of a range: its stories, each told as numbered chapters of what changed, the files
 * only skimmed or skipped, and the tests that changed with it.
 */
data class SneakResponse(
    val base: String,
    val head: String,
    val stories: List<SneakStory> = emptyList(),
    val links: List<SneakLink> = emptyList(),
    val skim: List<SneakFile> = emptyList(),
    val skip: List<SneakFile> = emptyList(),
    val testing: SneakTesting = SneakTesting(),
    val areas: List<String> = emptyList(),
    val files: Int = 0,
    val added: Int = 0,
    val removed: Int = 0,
    /** About how long the range takes to review. */
    val minutes: Int = 0,
    val casesReady: Boolean = false,
)

/** One story of the range: its chapters and what checks it. */
data class SneakStory(
    val id: String,
    val title: String,
    val chapters: List<SneakChapter> = emptyList(),
    val checks: SneakChecks = SneakChecks(),
)

/** A reference between two stories by id, with the names that carry it. */
data class SneakLink(
    val from: String,
    val to: String,
    val names: List<String> = emptyList(),
)

/** What checks a story: the cases to try, the commands to run and the steps to take. */
data class SneakChecks(
    val cases: List<SneakCase> = emptyList(),
    val commands: List<String> = emptyList(),
    val steps: List<String> = emptyList(),
)

/** One chapter of a story: one change, numbered across the range. */
data class SneakChapter(
    val number: Int,
    val title: String,
    val area: String = "",
    val why: String = "",
    val tags: List<SneakTag> = emptyList(),
    /** Its behavior changed and no test did. */
    val untested: Boolean = false,
    val symbols: List<SneakSymbol> = emptyList(),
    val files: List<SneakFile> = emptyList(),
    /** The test files that changed with it. */
    val tests: List<SneakFile> = emptyList(),
    val caption: String? = null,
    val captionAt: Int? = null,
    val caseId: String? = null,
    val diagrams: List<String> = emptyList(),
)

/** A label on a chapter, with why it applies; a [risk] tag needs care. */
data class SneakTag(
    val label: String,
    val why: String = "",
    val risk: Boolean = false,
)

/** A changed symbol: where it stands on each side (a missing side is null) and what changed. */
data class SneakSymbol(
    val file: String,
    /** The base-side path when the file was moved. */
    val baseFile: String? = null,
    val base: SneakSpan? = null,
    val head: SneakSpan? = null,
    val name: String? = null,
    val status: String = "",
    val what: String = "",
)

/** A range of lines, first and last included. */
data class SneakSpan(
    val start: Int,
    val end: Int,
)

/** A changed file of the range. */
data class SneakFile(
    val path: String,
    val status: String = "",
    val added: Int = 0,
    val removed: Int = 0,
    val area: String = "",
    val why: String = "",
)

/** A case to try on a chapter, numbered by its chapter. */
data class SneakCase(
    val chapter: Int,
    val function: String = "",
    val title: String = "",
    val text: String = "",
    val at: SneakLocation? = null,
)

/** Where a case's code starts. */
data class SneakLocation(
    val file: String,
    val startLine: Int,
)

/** The tests of the range: how many test files changed, and the commands that run them. */
data class SneakTesting(
    val tests: Int = 0,
    val commands: List<String> = emptyList(),
)
