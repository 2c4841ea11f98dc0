package com.altatix.notification

/** Where a notification takes the person: a [view] of the app, for a range of revisions. */
data class Link(
    val view: String,
    val base: String? = null,
    val head: String? = null,
) {
    companion object {
        /** The review of the range from [base] to [head]. */
        fun forRange(base: String, head: String): Link = Link("review", base, head)
    }
}
