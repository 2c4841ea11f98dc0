package com.altatix.client.response

/**
 * A run's QA plan: its cases with their results, the hunks the plan says it leaves unexercised
 * and those it never mentions, and [notExercised], every hunk that no passed or failed case
 * tested, with why.
 */
data class QaPlanResponse(
    val cases: List<QaCaseResponse> = emptyList(),
    val unexercised: List<UnexercisedHunkResponse> = emptyList(),
    val unmentioned: List<String> = emptyList(),
    val hunkCount: Int = 0,
    val dropped: List<String> = emptyList(),
    val testNote: String? = null,
    val notExercised: List<UnexercisedHunkResponse> = emptyList(),
)
