package com.altatix.client.response

/** What keeps [requirement] (its id) from being checked as written, in its [field]. */
data class RequirementIssue(
    val requirement: String,
    val field: String,
    val text: String,
)
