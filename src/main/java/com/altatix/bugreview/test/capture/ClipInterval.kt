package com.altatix.bugreview.test.capture

/** A time interval in milliseconds; the duration never goes below zero. */
data class ClipInterval(val startMs: Long, val endMs: Long) {
    /**
     * An inverted interval, start 5000 and end 3000, yields 0, not -2000.
     */
    val durationMs: Long get() = (endMs - startMs).coerceAtLeast(0)
}
