package com.altatix.bugreview.test

/** A running app the test agent can use: a local web app ("web") or a booted simulator ("ios"). */
data class RunTargetHint(
    val kind: String,
    val label: String,
    val url: String? = null,
    val device: String? = null,
    val osVersion: String? = null,
    val bundleId: String? = null,
    val flows: List<String> = emptyList(),
)
