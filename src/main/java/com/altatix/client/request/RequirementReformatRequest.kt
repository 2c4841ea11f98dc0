package com.altatix.client.request

import com.altatix.client.response.ReviewRequirement

/**
 * A composer turn: the person's [message] about the range, the earlier turns, the unconfirmed
 * [draft] it refines and the folder [files] attached to it.
 */
data class RequirementReformatRequest(
    val base: String,
    val head: String,
    val message: String,
    val history: List<Turn> = emptyList(),
    val draft: List<ReviewRequirement> = emptyList(),
    val files: List<String> = emptyList(),
) {
    /** An earlier turn of the composer: who spoke ([role]) and what they said. */
    data class Turn(
        val role: String,
        val text: String,
    )
}
