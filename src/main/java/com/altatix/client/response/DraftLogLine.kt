package com.altatix.client.response

/**
 * One line of a run's log: its number in the log, its kind ("info", "say", "test", "output",
 * "browser", "ios", ...), its text and the time it was written. [tag] carries the line's status
 * (an exit code, an item status, an approval id), [file] the path or screenshot key it names and
 * [requirement] the requirement or case it was taken for.
 */
data class DraftLogLine(
    val seq: Int,
    val kind: String,
    val text: String,
    val at: Long,
    val tag: String? = null,
    val file: String? = null,
    val requirement: String? = null,
    val line: Int? = null,
)
