package com.altatix.bugreview.test.capture

/** Clip duration in seconds. */
data class ClipMeta(val durationSec: Double)
