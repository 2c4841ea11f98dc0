package com.altatix.bugreview.test.capture

/**
 * One caught visual change — a before/after of a single element.
 *
 * [beforeFile] is nullable — a change may have no before image.
 * Per-image dims are nullable.
 */
data class VisualPair(
    val id: String,
    val label: String,
    val route: String,
    val beforeFile: String? = null,
    val afterFile: String,
    val width: Int? = null,
    val height: Int? = null,
    val autoRedacted: Int = 0,
    val createdAt: Long = System.currentTimeMillis()
)
