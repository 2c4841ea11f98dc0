package com.altatix.client.response

/**
 * A range's requirements: their [state] (none, draft, confirmed or skipped), sources, the list
 * itself, the [issues] that keep one from being checked, and the last run of each.
 */
data class ReviewRequirementsResponse(
    val base: String,
    val head: String,
    val state: String = "none",
    val sources: List<RequirementSourceResponse> = emptyList(),
    val requirements: List<ReviewRequirement> = emptyList(),
    val issues: List<RequirementIssue> = emptyList(),
    val updatedAt: Long? = null,
    val runs: List<RequirementRunResponse> = emptyList(),
)
