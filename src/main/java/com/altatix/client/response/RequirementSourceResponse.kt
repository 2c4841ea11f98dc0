package com.altatix.client.response

/** A kept source of a range's requirements as the Requirements step shows it. */
data class RequirementSourceResponse(
    val id: String,
    val kind: String,
    val title: String,
    val file: String? = null,
    val ref: String? = null,
    /** The length of its text, or null when it can't be read. */
    val chars: Int? = null,
    val addedAt: Long = 0,
)
