package com.altatix.client.request

/** A rectangle to black out of a screenshot, each value a fraction (0..1) of the image size. */
data class MaskRectRequest(
    val x: Double,
    val y: Double,
    val width: Double,
    val height: Double,
)
