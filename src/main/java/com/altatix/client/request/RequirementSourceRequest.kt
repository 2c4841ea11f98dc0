package com.altatix.client.request

/**
 * A source to add to a range's requirements: a [file] of the folder, pasted [text], a [pull]
 * request by number, or an AI [session] by path, as [kind] says.
 */
data class RequirementSourceRequest(
    val base: String,
    val head: String,
    val kind: String,
    val title: String? = null,
    val file: String? = null,
    val text: String? = null,
    val pull: Int? = null,
    val session: String? = null,
)
