package com.altatix.codereview.store

import com.altatix.client.response.DeltaFindingResponse
import com.altatix.client.response.QaCaseResponse
import com.altatix.client.response.RequirementRunResponse

/** A kept review run of a range: its head-side findings, QA cases and requirement runs at one head. */
data class RunSnapshot(
    val id: String,
    val workspace: String,
    val range: String,
    val headSha: String,
    val capturedAtMillis: Long,
    val findings: List<DeltaFindingResponse> = emptyList(),
    val cases: List<QaCaseResponse> = emptyList(),
    val requirements: List<RequirementRunResponse> = emptyList(),
)
