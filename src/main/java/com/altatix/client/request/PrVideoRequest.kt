package com.altatix.client.request

/**
 * Generate the PR video of the range base..head with the given agent [provider], [model] and
 * [effort]; [pullRequest] names the pull request the range belongs to, when there is one.
 */
data class PrVideoRequest(
    val base: String,
    val head: String,
    val provider: String? = null,
    val model: String? = null,
    val effort: String? = null,
    val pullRequest: Int? = null,
)
