package com.altatix.bugreview.requirement

/** The words of a pull request or an AI session, with its [title]. */
data class SourceText(
    val title: String,
    val text: String,
)
