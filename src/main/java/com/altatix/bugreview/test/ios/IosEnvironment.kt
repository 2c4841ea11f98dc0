package com.altatix.bugreview.test.ios

/**
 * What this machine offers for iOS testing: whether the simulator tooling is [available] (and the
 * [reason] when it is not), the booted [simulators], whether Maestro is installed, and the
 * workspace's Maestro [flows] as workspace-relative paths.
 */
data class IosEnvironment(
    val available: Boolean,
    val reason: String? = null,
    val simulators: List<IosSimulatorInfo> = emptyList(),
    val maestroInstalled: Boolean = false,
    val flows: List<String> = emptyList(),
)
