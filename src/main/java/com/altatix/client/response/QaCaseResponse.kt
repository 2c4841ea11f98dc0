package com.altatix.client.response

/** One case of a run's QA plan, with the result the test agent reported for it. */
data class QaCaseResponse(
    val id: String,
    val kind: String,
    val title: String,
    val requirement: String? = null,
    val why: String = "",
    val hunks: List<String> = emptyList(),
    val reached: List<String> = emptyList(),
    val unmatched: List<String> = emptyList(),
    val rejected: List<String> = emptyList(),
    val result: String? = null,
    val detail: String? = null,
    val at: Long? = null,
    val notReal: List<String> = emptyList(),
    val leftBehind: List<String> = emptyList(),
)
