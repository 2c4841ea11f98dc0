package com.altatix.client.request

/** Capture a before/after pair of the screen at [route], shown under [label]. */
data class CapturePairRequest(
    val route: String,
    val label: String,
)
