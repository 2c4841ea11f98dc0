package com.altatix.client.response

/** A widget a tool puts in front of the person, beside the chat message it belongs to. */
data class WidgetResponse(
    val messageId: String,
    val type: String,
    val title: String,
    val data: Map<String, Any?>,
)
