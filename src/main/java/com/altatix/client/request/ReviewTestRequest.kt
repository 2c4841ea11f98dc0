package com.altatix.client.request

/** Start the test agent on the range base..head with the given agent provider. */
data class ReviewTestRequest(
    val base: String,
    val head: String,
    val provider: String = "claude",
)
