package com.altatix.bugreview.test.capture

/**
 * The trim plan for one clip.
 *
 * [segments] are the kept regions in milliseconds, [totalMs] the total length,
 * [posterAtMs] the position of the frame kept as the poster still, and
 * [trimmed] tells whether the plan trims the recording at all.
 */
data class ClipPlan(
    val segments: List<ClipInterval>,
    val totalMs: Long,
    val posterAtMs: Long,
    val trimmed: Boolean,
)
