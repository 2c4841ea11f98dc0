package com.altatix.codereview.analysis.delta

import app.review.FileDiff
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

    /** How each finding, case and requirement stands against the kept run, by its key. */
    data class Marks(
        val findings: Map<String, String>,
        val cases: Map<String, String>,
        val requirements: Map<String, String>,
    )

    /** [files] are the changed files between the kept run's head and the current one. */
    fun compare(kept: RunSnapshot, current: Current, files: Map<String, FileDiff>): Marks =
        TODO("RunComparison: the kept-runs issue")
}
