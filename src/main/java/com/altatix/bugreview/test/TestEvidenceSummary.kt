package com.altatix.bugreview.test

import com.altatix.client.response.DraftLogLine
import com.altatix.client.response.QaCaseResponse
import com.altatix.client.response.QaPlanResponse
import com.altatix.client.response.RequirementRunResponse
import com.altatix.client.response.UnexercisedHunkResponse

/**
 * Turns test-run evidence (the log lines plus the QA plan and requirement
 * runs) into short bullet lists: what was tested, and what still needs to be
 * verified.
 */
object TestEvidenceSummary {
    data class Result(
        /** Bullets describing what was tested, or null when there is nothing to report. */
        val tested: String?,
        /** Items still to verify (without the `- ` prefix). */
        val verify: List<String>,
    )

    fun summarize(logLines: List<DraftLogLine>, plan: QaPlanResponse?, runs: List<RequirementRunResponse>): Result {
        // Only requirement runs at or after the first log line's timestamp count.
        val sessionStart = logLines.firstOrNull()?.at ?: Long.MIN_VALUE
        val sessionRuns = runs.filter { it.at >= sessionStart }

        val tested = mutableListOf<String>()
        val verify = mutableListOf<String>()

        // A "test" line names a command; the next "output" line carries its
        // exit code in the tag. Running a command again replaces its earlier
        // outcome and moves it to the end.
        val outcomes = LinkedHashMap<String, CommandOutcome>()
        var pendingCommand: String? = null
        for (line in logLines) {
            when (line.kind) {
                "output" -> pendingCommand?.let {
                    // Only the first output line after a test line is recorded. Later output lines
                    // find no pending command and are ignored.
                    pendingCommand = null
                    // Put on an existing key keeps its old position in a LinkedHashMap. Removing
                    // the key first is what moves a rerun command to the end.
                    outcomes.remove(it)
                    // A missing or non-numeric tag counts as exit code 0, so the command is
                    // reported as passed.
                    outcomes[it] = CommandOutcome(it, line.tag?.trim()?.toIntOrNull() ?: 0)
                }
                "test" -> pendingCommand = line.text.trim().takeIf(String::isNotEmpty)
                "command" -> pendingCommand = null
            }
        }
        val executed = outcomes.values.toList()

        /**
         * Every failed command is listed first. Passed commands are capped at four. For example, 6
         * passed gives 4 bullets plus "+ 2 more test commands passed".
         */
        executed.filter { it.exitCode != 0 }.forEach { failed ->
            tested += "- `${failed.command.flattenText()}` — failed (exit ${failed.exitCode})"
        }
        val passedCommands = executed.filter { it.exitCode == 0 }
        passedCommands.take(4).forEach {
            tested += "- `${it.command.flattenText()}` — passed"
        }
        if (passedCommands.size > 4) {
            tested += "- + ${passedCommands.size - 4} more test command" +
                if (passedCommands.size - 4 == 1) " passed" else "s passed"
        }

        plan?.takeIf { it.cases.isNotEmpty() }?.let { qaPlan ->
            val passed = qaPlan.cases.count { it.result == "passed" }
            val failed = qaPlan.cases.filter { it.result == "failed" }
            val notReached = qaPlan.cases.count { it.result == "not_reached" || it.result == null }
            if (failed.isEmpty() && notReached == 0) {
                tested += "- QA: $passed/${qaPlan.cases.size} case${if (qaPlan.cases.size == 1) "" else "s"} passed"
            } else {
                val parts = mutableListOf<String>()
                if (passed > 0) parts += "$passed passed"
                if (failed.isNotEmpty()) {
                    val names = failed.take(3).joinToString(", ") { it.describe() }
                    // At most three failed cases are named. For example, 5 failed shows three
                    // names then " +2 more".
                    parts += "${failed.size} failed ($names${if (failed.size > 3) " +${failed.size - 3} more" else ""})"
                }
                if (notReached > 0) parts += "$notReached not reached"
                tested += "- QA: " + parts.joinToString(", ")
            }
            // Each failed case gets its own verify item, including any left out of the name list
            // above.
            failed.forEach { qa ->
                val detail = qa.detail?.trim()?.takeIf(String::isNotEmpty)
                verify += "Verify `${qa.id}` (${qa.title.flattenText()}) — failed during test run" +
                    (detail?.let { " (${it.flattenText()})" }.orEmpty())
            }
        }

        if (sessionRuns.isNotEmpty()) {
            val passed = sessionRuns.count { it.result == "passed" }
            val failed = sessionRuns.filter { it.result == "failed" }
            // Any result other than "passed" or "failed", including null, counts as not reached.
            val notReached = sessionRuns.size - passed - failed.size
            if (failed.isEmpty() && notReached == 0) {
                tested += "- Requirements: $passed/${sessionRuns.size} verified"
            } else {
                val parts = mutableListOf<String>()
                if (passed > 0) parts += "$passed passed"
                // Unlike QA cases, every failed requirement is named, with no cap.
                if (failed.isNotEmpty()) parts += "${failed.size} failed (" +
                    failed.joinToString(", ") { it.describe() } + ")"
                if (notReached > 0) parts += "$notReached not reached"
                tested += "- Requirements: " + parts.joinToString(", ")
            }
            failed.forEach { run ->
                val detail = run.detail.trim().takeIf(String::isNotEmpty)
                verify += "Verify `${run.id}` — failed during test run" +
                    (detail?.let { " (${it.flattenText()})" }.orEmpty())
            }
        }

        val notExercised = plan?.notExercised.orEmpty()
        if (notExercised.isNotEmpty()) {
            notExercised.take(3).forEach { hunk ->
                val why = hunk.why.trim().takeIf(String::isNotEmpty)
                verify += "Verify `${hunk.hunk}` — not exercised" +
                    (why?.let { " (${it.flattenText()})" }.orEmpty())
            }
            // For example, 5 unexercised hunks give 3 verify items plus "2 more unexercised hunks
            // in the QA plan".
            if (notExercised.size > 3) verify += "${notExercised.size - 3} more unexercised hunk" +
                if (notExercised.size - 3 == 1) " in the QA plan" else "s in the QA plan"
        }

        /**
         * tested is null when there are no bullets, while verify may be an empty list.
         */
        return Result(tested.takeIf { it.isNotEmpty() }?.joinToString("\n"), verify)
    }

    private data class CommandOutcome(val command: String, val exitCode: Int)

    // Collapses line breaks and replaces backticks so the text stays on one
    // line and cannot break the inline-code span it is wrapped in.
    private fun String.flattenText(): String =
        replace('\n', ' ').replace('\r', ' ').replace('`', '\'').trim()

    private fun QaCaseResponse.describe(): String = "`$id`: ${title.flattenText()}"

    private fun RequirementRunResponse.describe(): String = "`$id`"
}
