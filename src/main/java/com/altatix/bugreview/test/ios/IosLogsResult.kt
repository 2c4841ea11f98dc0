package com.altatix.bugreview.test.ios

import com.altatix.client.response.RunDiagnosticResponse

/** The error and fault logs and crash reports of a simulator: as [diagnostics], and the [rawLog] they came from. */
data class IosLogsResult(
    val diagnostics: List<RunDiagnosticResponse> = emptyList(),
    val rawLog: String = "",
)
