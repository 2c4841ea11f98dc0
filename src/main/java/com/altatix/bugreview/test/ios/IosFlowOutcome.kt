package com.altatix.bugreview.test.ios

/**
 * How a Maestro flow run ended: whether it [passed], a one-line [summary], its [steps], the
 * [failureDetail] of a failed run, the run's JUnit report ([junitXml]), and the [blockedReason]
 * when the flow could not be run at all.
 */
data class IosFlowOutcome(
    val passed: Boolean,
    val summary: String,
    val steps: List<IosFlowStep> = emptyList(),
    val failureDetail: String? = null,
    val junitXml: String? = null,
    val blockedReason: String? = null,
)

/** One command of a flow, whether it [passed], and what it reported ([detail]). */
data class IosFlowStep(
    val command: String,
    val passed: Boolean,
    val detail: String? = null,
)
