package com.altatix.bugreview.requirement

import com.altatix.client.response.ReviewRequirement
import com.altatix.client.response.RequirementRunResponse

/** What is kept for one range of a folder: its state, sources, requirements and their runs. */
data class RangeRequirements(
    val base: String,
    val head: String,
    /** none, draft, confirmed or skipped. */
    val state: String = "none",
    val sources: List<StoredSource> = emptyList(),
    val requirements: List<ReviewRequirement> = emptyList(),
    val runs: List<RequirementRunResponse> = emptyList(),
    val updatedAt: Long? = null,
)
