package com.altatix.notification

/**
 * A piece of work done for the person, such as an agent's draft: what [kind] it is, its [title]
 * and [detail], where it [link]s to, and whether it [resolves] once finished.
 */
data class Work(
    val kind: String,
    val title: String,
    val detail: String? = null,
    val link: Link? = null,
    val resolves: Boolean = false,
)
