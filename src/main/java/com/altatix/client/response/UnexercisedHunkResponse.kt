package com.altatix.client.response

/** A hunk no case of the QA plan exercised, and why. */
data class UnexercisedHunkResponse(
    val hunk: String,
    val why: String,
)
