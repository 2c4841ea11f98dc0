package com.altatix.client.response

/** How far the review's draft is: "drafting" while it is written. */
data class DraftProgressResponse(
    val state: String = "none",
)
