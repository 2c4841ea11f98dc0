package com.altatix.client.response

import com.altatix.bugreview.test.capture.VisualPair

/** The visual pairs saved for a review, the newest last. */
data class VisualPairResponse(
    val pairs: List<VisualPair> = emptyList(),
)
