package com.altatix.bugreview.test.evidence

/** A run armed to be recorded: the prefix to put before each kind of launch. */
data class ArmedRun(
    val launches: List<Launch>,
) {
    data class Launch(
        val title: String,
        val prefix: String,
    )
}
