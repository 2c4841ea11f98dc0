/*
 * Builds the text prompts sent to a test agent during a code review. buildReviewPrompt assembles
 * the opening prompt from the change's base and head, the checkout state and the confirmed
 * requirements. When hunks were selected, it adds a planning section written by appendHunkSection;
 * buildClaimsPrompt is the follow-up sent once the reviewer's claims are ready. describeChange
 * gives both prompts the same wording for the change, with the literal head "WORKTREE" meaning
 * uncommitted work. The JSON example blocks are serialized with Json.mapper, so the shapes the
 * agent is asked to return carry the real hunk and forecast ids.
 */
package app.review

import com.altatix.bugreview.qa.BriefHunks
import com.altatix.bugreview.qa.ImpactForecast
import com.altatix.bugreview.test.RunTargetHint
import com.altatix.bugreview.test.evidence.ArmedRun
import com.altatix.client.Json
import com.altatix.client.response.ReviewRequirement

/**
 * How the test agent is asked to test the change.
 */
object ReviewPrompts {

    /**
     * What the change under review is, in the words of the prompt: the whole diff, or the
     * uncommitted work this folder still holds against a base branch.
     */
    fun describeChange(base: String, head: String): String =
        if (head == "WORKTREE") "the uncommitted changes against `$base`"
        else "the change from `$base` to `$head`"

    /**
     * Sections are written in a fixed order: intro, checkout state, requirements with their result
     * block, then free testing or the hunk section, then claim handling and rules. Free testing is
     * written only when selection is null, because the hunk section takes its place. For example,
     * no requirements and no selection gives only the "Until then" paragraph. Requirements plus a
     * selection gives the requirement checks followed by appendHunkSection with afterRequirements
     * true.
     */
    internal fun buildReviewPrompt(
        base: String,
        head: String,
        checkedOut: String?,
        requirements: List<ReviewRequirement>,
        selection: BriefHunks.Selection?,
        forecast: ImpactForecast.Forecast?,
        armedRun: ArmedRun?,
        runTargets: List<RunTargetHint>,
    ): String = buildString {
        append("You are the test agent of a code review in this folder. The change under review is ${describeChange(base, head)}.\n")
        // Branches are tried in order, so a "WORKTREE" head takes the first branch even when
        // checkedOut is set.
        when {
            head == "WORKTREE" -> append("It is the folder as it is on disk now.\n")
            // A null checkedOut with a real head means nothing was checked out, so the agent is
            // told to verify the files on disk itself.
            checkedOut != null -> append("I checked out `$checkedOut`, so the files on disk are that change.\n")
            else -> append(
                "`$head` is no branch here, so nothing was checked out: before you test, check that what is on disk has the change, and say so if it does not.\n"
            )
        }
        append("A reviewer agent is auditing it at the same time. When it finishes I will send you its claims, numbered, many with evidence: how to break it, the lines it fails through, what should happen and what does, and how to prove it.\n")
        append('\n')
        if (requirements.isNotEmpty()) {
            // This block runs only for a non-empty list, which is what lets requirements.first()
            // below be called without throwing.
            append("Your first job: verify that the change does what it was made for. These are its requirements, as the person who asked for it confirmed them. For each one, make its situation happen and run its check (with the project's own tests, a test you write, or the app itself), and see whether the result is what \"After\" says (for a kept one, that the behavior is still what it was).\n")
            for (r in requirements) {
                append('\n')
                append("${r.id} (${r.kind}): ${r.title}\n")
                append("  When: ${r.`when`}\n")
                // A "new" requirement gets no Before line, and a "kept" one shows its before text
                // as "Must stay". Any other kind gets both Before and After.
                if (r.kind != "new") append(
                    (if (r.kind == "kept") "  Must stay: ${r.before}\n" else "  Before: ${r.before}\n")
                )
                // A kept requirement has no after of its own.
                if (r.kind != "kept") append("  After: ${r.after}\n")
                append("  Check: ${r.check}\n")
            }
            append('\n')
            append("A requirement whose situation and check happen on the app's screens is checked in the browser: open the app on this machine with the wtfcode-browser tools and do it as a person would, one step at a time. The reviewer watches that browser in the review, and each step you take there is shown with a picture of the page.\n")
            // The first requirement's id is the example label, so an id R1 yields `Checking R1`
            // and `Checking R1.2`.
            append("Before you check a requirement, write a line of its own saying which, as `Checking ${requirements.first().id}`: the review shows each step under the requirement it was for. When its after is written as steps (`a → b → c`), say which one you are on as you reach it, as `Checking ${requirements.first().id}.2` for the second: the review shows each step's picture on that step.\n")
            append('\n')
            append("When you have checked them, end that message with this block, one entry per requirement, so the review shows each result (result is passed, failed or not_reached; detail says what you saw, or why you could not run it):\n")
            append("```requirement-results\n")
            // The example shows one entry with only the first id, while the text asks for one
            // entry per requirement.
            append("[{\"id\": \"${requirements.first().id}\", \"result\": \"passed\", \"command\": \"the command you ran\", \"detail\": \"what you saw\"}]\n")
            append("```\n")
            append('\n')
            // Without hunks there is no planning step, so free testing follows here.
            if (selection == null) {
                // This paragraph opens with "Then" because the requirement checks come first.
                append("Then, until the claims arrive, find out whether the change works, the way its developers would: you decide what to run. Read how this project tests itself (its README, build files, package scripts, CI configuration) and run from the terminal what tells you most about this change: its unit tests, integration tests, a build, the app itself, whatever it needs. Say what you ran and how it ended: the command, how many passed and failed, and each failure with its file and line.\n")
            }
        } else if (selection == null) {
            // With no requirements and no hunks, free testing is the first task, so "Until then"
            // points back to the claims announced above.
            append("Until then, find out whether the change works, the way its developers would: you decide what to run. Read how this project tests itself (its README, build files, package scripts, CI configuration) and run from the terminal what tells you most about this change: its unit tests, integration tests, a build, the app itself, whatever it needs. Say what you ran and how it ended: the command, how many passed and failed, and each failure with its file and line.\n")
        }
        // The flag lets the hunk section say "Then" and "next message" instead of "Before" and
        // "first message".
        if (selection != null) appendHunkSection(selection, forecast, armedRun, runTargets, requirements.isNotEmpty())
        append('\n')
        append("When the claims arrive, for each number: decide how to show it (a test with the project's own framework beside the tests it belongs with, or running what is already there), run it, and say whether the claim is proven (it fails on this change), held (it works), or not reached, and why.\n")
        append('\n')
        append("Rules:\n")
        append("- Never change code that is not a test. Keep the tests you write.\n")
        append("- Use the project's own commands. Start a database or a service only the way the project does (its scripts, its docker compose).\n")
        append("- A command that fails is a finding, not the end: read why, fix your test or your command, and go on.\n")
        append("- At the end, list each claim number with proven, held or not reached, the test file, and the command that ran it.\n")
        append("- Talk to me in short, plain sentences.")
    }

    /** What the hunk version adds: the hunks themselves, the forecast of what they can reach,
     * and how the cases are planned, run and reported; after the requirement checks when
     * [afterRequirements]. */
    private fun StringBuilder.appendHunkSection(
        selection: BriefHunks.Selection,
        forecast: ImpactForecast.Forecast?,
        armedRun: ArmedRun?,
        runTargets: List<RunTargetHint>,
        afterRequirements: Boolean,
    ) {
        append(if (afterRequirements) "Then plan the rest of your testing from the change." else "Before you test anything else, plan it from the change.")
        append(" These are its hunks, each under its id, with the lines numbered as `+ h12` (added), `- b10` (removed) and `  h13` (unchanged):\n")
        append('\n')
        // The hunk listing comes from the selection as is; the numbering legend in the sentence
        // above describes its line prefixes.
        append(selection.text())
        append('\n')
        // Without a forecast this section is left out, and the plan example's `covers` is empty
        // because forecastIds falls back to an empty list.
        if (forecast != null) {
            append("What the change may reach, read from this folder's index (not by a model). A case may cover an item by its id, to test the code that calls what changed:\n")
            append(forecast.text())
            append("\n\n")
        }
        append("End your ${if (afterRequirements) "next" else "first"} message with this block: a JSON object listing your cases and the hunks no case exercises, with why. Each case says which hunks it covers (`hunks`, ids from above) and may name forecast items it reaches (`covers`). Every hunk is either covered by a case or listed as unexercised. `kind` is happy, edge or regression; add adversarial cases (a double submit, an expired session, rapid repeats, crossing a permission level, an input at a boundary) and accessibility cases (a control operated by keyboard, its accessible name, focus) only where this change makes them relevant. `requirement` names the requirement a case checks, when it checks one.\n")
        append("```qa-plan\n")
        // These ids feed both the plan example and the iOS detection further down.
        val ids = selection.ids
        val forecastIds = forecast?.ids().orEmpty()
        // For example, ids [a, b, c] with forecast ids [caller:f, callee:g] give a case Q1 with
        // hunks [a] and covers [caller:f], plus one unexercised entry for b.
        append(buildQaPlanJson(ids, forecastIds))
        append('\n')
        append("```\n")
        append('\n')
        append("Then run the cases. Before you check one, write a line of its own saying which, as `Checking Q1`: the review shows each step under the case it was for.\n")
        append("When a case uses the browser: before the first case call browser_start_video and browser_start_tracing; at the start of each case call browser_video_chapter with its id as the title (`Q1`); when the cases are done call browser_stop_tracing and browser_stop_video. The review plays that video with a chapter per case.\n")
        append("When a case changes data through the app's API: send the request with the send_request tool (this machine only), and read the table it changes with the read_rows tool before and after it, the same SELECT both times. The review shows the two reads as the case's rows before and after.\n")
        // run only scopes the locals of the run-target hints.
        run {
            // Only web targets with a non-blank URL are listed; any other web target is dropped
            // without a note.
            val webHints = runTargets.filter { it.kind == "web" && !it.url.isNullOrBlank() }
            if (webHints.isNotEmpty()) {
                append("Running local web apps in this folder (open these directly with wtfcode-browser instead of starting duplicate dev servers):\n")
                for (t in webHints) {
                    append("- ${t.url} (${t.label})\n")
                }
            }
            val iosHints = runTargets.filter { it.kind == "ios" }
            val iosInIds = ids.any { id ->
                val s = id.substringBefore('@').lowercase()
                s.endsWith(".swift") || s.endsWith(".m") || s.endsWith(".mm") ||
                    s.endsWith(".storyboard") || s.endsWith(".xib") ||
                    s.contains(".xcodeproj/") || s.contains(".maestro/")
            }
            // The iOS section appears when a simulator target is known or a hunk id looks like an
            // iOS file. In the second case, the loop below writes no device lines and only the
            // tool instructions remain.
            if (iosHints.isNotEmpty() || iosInIds) {
                append("When a case checks an iOS app on the Simulator:\n")
                for (t in iosHints) {
                    // Missing parts are left out entirely. For example, osVersion "17.2" with no
                    // bundle gives "(label · iOS 17.2)".
                    val os = t.osVersion?.let { " · iOS $it" }.orEmpty()
                    val bundle = t.bundleId?.let { " · bundle `$it`" }.orEmpty()
                    append("- Booted simulator: `${t.device}` (${t.label}$os$bundle)\n")
                    if (t.flows.isNotEmpty()) {
                        append("  Existing Maestro flows: ${t.flows.joinToString()}\n")
                    }
                }
                append("Use the MCP tools `ios_devices`, `ios_record` (call with action `start` before the first iOS case and `stop` at the end), `ios_run_flow` (for Maestro YAML flows or inline YAML), `ios_screenshot` (with a short label), and `ios_logs` (to inspect errors and crashes). Announce `Checking Q<n>` before each case so the review aligns chapters and step screenshots with the MP4 recording.\n")
            }
        }
        // A run with no launches is treated as absent, so no recording instructions are written.
        if (armedRun != null && armedRun.launches.isNotEmpty()) {
            append("When a case runs the app, backend, or traced tests, start it with these words in front of its command, so the review shows what it did, call by call (they record the run on this machine; nothing is sent anywhere). A program you start without them is not recorded:\n")
            for (launch in armedRun.launches) append("- ${launch.title}: `${launch.prefix}`\n")
        }
        append("Undo what you created while testing: rows you wrote (through the project's own reset or scripts), services and servers you started, files that are not your tests. What you could not undo, list in that case's `left_behind`.\n")
        append('\n')
        append("When the cases have run, end that message with this block, one entry per case (result is passed, failed or not_reached; detail says what you saw, or why you could not run it). `not_real` lists what was not real while the case ran: every service you mocked or stubbed, data you seeded, a sign-in you bypassed; an empty list when nothing was. `left_behind` lists what you could not undo.\n")
        append("```qa-results\n")
        // resultsExample is serialized once, when the object is initialized, and reused by every
        // prompt.
        append(resultsExample)
        append('\n')
        append("```\n")
        append('\n')
    }

    /** What the plan block must look like, built with the real ids. */
    fun buildQaPlanJson(hunkIds: List<String>, forecastIds: Collection<String>): String {
        // Only forecast items for callers are offered as an example of `covers`.
        val callerIds = forecastIds.filter { it.startsWith("caller:") }
        // With empty hunkIds, both `hunks` and `unexercised` are empty lists. With a single id,
        // that id goes to Q1 and `unexercised` is empty, since drop(1) leaves nothing.
        val plan = mapOf(
            "cases" to listOf(
                mapOf(
                    "id" to "Q1",
                    "kind" to "happy",
                    "title" to "what the case checks, in a sentence",
                    "why" to "which change it proves",
                    "hunks" to hunkIds.take(1),
                    "covers" to callerIds.take(1),
                ),
            ),
            "unexercised" to hunkIds.drop(1).take(1).map { mapOf("hunk" to it, "why" to "why no case exercises it") },
        )
        // mapOf keeps insertion order, so the keys appear in the JSON in the order written above.
        return Json.mapper.writeValueAsString(plan)
    }

    // Example of the qa-results block.
    private val resultsExample = Json.mapper.writeValueAsString(
        listOf(
            mapOf(
                "id" to "Q1",
                "result" to "passed",
                "command" to "the command you ran",
                "detail" to "what you saw",
                "not_real" to listOf("the payment service, stubbed"),
                "left_behind" to emptyList<String>(),
            ),
        ),
    )

    /** Sent when the review finishes: the claims to prove or disprove. */
    fun buildClaimsPrompt(base: String, head: String, claimCount: Int, body: String): String =
        "The review of ${describeChange(base, head)} has finished. Here are its claims, numbered 1 to $claimCount. Prove or disprove each as I described: you decide how, run it from the terminal, and say proven, held or not reached.\n$body"
}
