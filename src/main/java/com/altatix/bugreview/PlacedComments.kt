package com.altatix.bugreview

import com.altatix.client.response.CanvasComment

/** The comments placed on changes, by chapter number, and those that fit no change. */
data class PlacedComments(
    val byChange: Map<Int, List<CanvasComment>>,
    val elsewhere: List<CanvasComment>,
)
