package com.altatix.client.response

/**
 * One behavior a change is reviewed against: in a situation ([when]) the code did [before] and
 * must now do [after]; [check] says how to see which it does. [quote] holds the source's words it
 * comes from, if any.
 */
data class ReviewRequirement(
    val id: String = "",
    val title: String = "",
    /** One of [KINDS]: changed, new (no before) or kept (the same before and after). */
    val kind: String = "",
    val `when`: String = "",
    val before: String = "",
    val after: String = "",
    val check: String = "",
    val quote: String? = null,
) {
    companion object {
        /** The kinds a requirement can be. */
        val KINDS: List<String> = listOf("changed", "new", "kept")
    }
}
