package com.altatix.client.response

/** The result of running one requirement's check: [result] is one of [RESULTS], stamped [at]. */
data class RequirementRunResponse(
    val id: String,
    val result: String? = null,
    val detail: String = "",
    val at: Long = 0,
) {
    companion object {
        /** The results a run can have. */
        val RESULTS: Set<String> = setOf("passed", "failed", "not_reached")
    }
}
