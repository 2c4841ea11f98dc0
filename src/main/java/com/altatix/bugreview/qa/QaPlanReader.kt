package com.altatix.bugreview.qa

/**
 * Reads the ```qa-plan block of the test agent's text against the run's hunks and forecast names.
 */
object QaPlanReader {

    /**
     * What a plan block said: its cases, the hunks it leaves unexercised and those it never
     * mentions, and the cases it dropped. [noPlan] is true when the text held no usable plan.
     */
    data class Reading(
        val cases: List<Case> = emptyList(),
        val unexercised: List<Unexercised> = emptyList(),
        val unmentioned: List<String> = emptyList(),
        val dropped: List<String> = emptyList(),
        val noPlan: Boolean = false,
    )

    /** A planned case: the hunks it covers, the forecast names it reached or did not match, and the hunk ids rejected. */
    data class Case(
        val id: String,
        val kind: String,
        val title: String,
        val requirement: String? = null,
        val why: String = "",
        val hunks: List<String> = emptyList(),
        val reached: List<String> = emptyList(),
        val unmatched: List<String> = emptyList(),
        val rejected: List<String> = emptyList(),
    )

    /** A hunk the plan says no case exercises, and why. */
    data class Unexercised(
        val hunk: String,
        val why: String,
    )

    fun read(text: String, hunks: List<String>, names: Set<String>): Reading =
        TODO("Reading the qa-plan block comes with the test-run issue")
}
