package com.altatix.bugreview.requirement

/**
 * A kept source of requirements. A file source keeps only its [file] and is read from the
 * folder each time; the others keep their [text], and [ref] names the pull request or session.
 */
data class StoredSource(
    val id: String,
    val kind: String,
    val title: String,
    val file: String? = null,
    val ref: String? = null,
    val text: String? = null,
    val addedAt: Long = 0,
)
