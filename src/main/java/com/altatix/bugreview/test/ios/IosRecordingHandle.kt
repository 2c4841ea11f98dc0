package com.altatix.bugreview.test.ios

/** A recording of a simulator in progress: the [pid] of the process that records it. */
data class IosRecordingHandle(val pid: Long)
