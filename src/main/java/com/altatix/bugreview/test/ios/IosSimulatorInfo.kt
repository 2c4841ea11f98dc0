package com.altatix.bugreview.test.ios

/**
 * One booted iOS simulator: its [udid], its [name], its iOS [osVersion] when known, and whether
 * the app asked about is installed on it ([appInstalled] is null when no app was asked about).
 */
data class IosSimulatorInfo(
    val udid: String,
    val name: String,
    val osVersion: String? = null,
    val appInstalled: Boolean? = null,
)
