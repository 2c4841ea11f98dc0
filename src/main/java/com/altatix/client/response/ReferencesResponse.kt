package com.altatix.client.response

/** What the code index knows of a symbol's references: the symbols it calls. */
data class ReferencesResponse(
    val callees: List<ReferenceStep> = emptyList(),
)
