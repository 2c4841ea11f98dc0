package com.altatix.codereview.analysis.delta

import app.review.FileDiff
import app.review.HunkLines
import com.altatix.client.response.DeltaFindingResponse
import com.altatix.client.response.QaCaseResponse
import com.altatix.client.response.RequirementRunResponse
import com.altatix.codereview.store.RunSnapshot

/** Compares a kept review run with the current one of the same range. */
object RunComparison {
    /** The current run's data, as a kept run stores it. */
    data class Current(
        val findings: List<DeltaFindingResponse>,
        val cases: List<QaCaseResponse>,
        val requirements: List<RequirementRunResponse>,
    )

    /**
     * How each finding, case and requirement stands against the kept run: new, same, changed or
     * gone. Findings are keyed as the canvas keys their comments, cases and requirements by id.
     */
    data class Marks(
        val findings: Map<String, String>,
        val cases: Map<String, String>,
        val requirements: Map<String, String>,
    )

    /**
     * Marks [current] against [kept]. A finding is the same item when its analyzer, rule and file
     * match and its kept line, moved through [files] (the changes from the kept head to this
     * one), is its line now; cases and requirement runs are the same item by id, and changed when
     * their result differs. Kept items no longer there are gone.
     */
    fun compare(kept: RunSnapshot, current: Current, files: Map<String, FileDiff>): Marks {
        val moved = kept.findings.map { it to moveLine(it.line, files[it.file])?.let { line -> it.copy(line = line).identity() } }
        val keptByIdentity = moved.mapNotNull { (finding, identity) -> identity?.let { it to finding } }.toMap()
        val findings = LinkedHashMap<String, String>()
        for (finding in current.findings) {
            val before = keptByIdentity[finding.identity()]
            findings[key(finding)] = mark(before != null, before?.severity == finding.severity)
        }
        val now = current.findings.map { it.identity() }.toSet()
        for ((finding, identity) in moved) if (identity !in now) findings.putIfAbsent(key(finding), "gone")
        return Marks(
            findings,
            marksById(kept.cases.associate { it.id to it.result }, current.cases.map { it.id to it.result }),
            marksById(kept.requirements.associate { it.id to it.result }, current.requirements.map { it.id to it.result }),
        )
    }

    private fun DeltaFindingResponse.identity() = listOf(analyzer, rule, file, line)

    private fun key(finding: DeltaFindingResponse) =
        "analysis:${finding.analyzer}/${finding.rule}@${finding.file}:head:${finding.line}"

    private fun mark(found: Boolean, same: Boolean) = if (!found) "new" else if (same) "same" else "changed"

    private fun marksById(kept: Map<String, String?>, current: List<Pair<String, String?>>): Map<String, String> {
        val marks = LinkedHashMap<String, String>()
        for ((id, result) in current) marks[id] = mark(id in kept, kept[id] == result)
        for (id in kept.keys) marks.putIfAbsent(id, "gone")
        return marks
    }

    /**
     * Where kept line [line] of a file stands after [diff]; null when the line itself was changed
     * or removed. A file the diff leaves alone keeps its lines.
     */
    private fun moveLine(line: Int, diff: FileDiff?): Int? {
        var shift = 0
        for (hunk in diff?.hunks.orEmpty()) {
            // An empty side of a hunk names the line before it.
            val baseStart = if (hunk.baseLength == 0) hunk.baseFrom + 1 else hunk.baseFrom
            val headStart = if (hunk.headLength == 0) hunk.headFrom + 1 else hunk.headFrom
            if (line < baseStart) break
            if (line < baseStart + hunk.baseLength) {
                return HunkLines.align(hunk, diff!!.baseLines(), diff.headLines()).firstOrNull { it.first == line }?.second
            }
            shift = headStart + hunk.headLength - (baseStart + hunk.baseLength)
        }
        return line + shift
    }
}
