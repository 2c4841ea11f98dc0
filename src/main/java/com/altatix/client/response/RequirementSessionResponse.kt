package com.altatix.client.response

/**
 * An AI session requirements can be read from: its [path], [title], the [branch] it worked on,
 * when it was last [updatedAt], and whether that branch is the range's head ([current]).
 */
data class RequirementSessionResponse(
    val path: String,
    val title: String,
    val branch: String? = null,
    val updatedAt: Long = 0,
    val current: Boolean = false,
)
