package com.altatix.client.response

/** The drafts one composer turn proposes: the model's [reply], the requirements and their issues. */
data class RequirementReformatResponse(
    val reply: String,
    val requirements: List<ReviewRequirement>,
    val issues: List<RequirementIssue> = emptyList(),
)
