/*
 * Tests ConfirmBrief.fromAudit, which merges an audit's requirements, story changes and loose
 * comments into one numbered list of claims, counts them by kind, and wraps the list in an ask to
 * prove or disprove the audit by running the app. The first test pins the exact list text, the
 * counts and parts of the ask; the second pins the worktree wording and the all-empty result when
 * nothing yields a claim.
 */
package com.altatix.bugreview

import com.altatix.client.response.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class ConfirmBriefTest {
    /**
     * Builds a story with id "s" around the given changes; its other lists stay empty because
     * these tests read only the changes.
     */
    private fun story(title: String, vararg changes: CanvasChange) =
        CanvasStory("s", title, "", changes.toList(), emptyList(), emptyList(), emptyList(), emptyList(), emptyList())

    private fun change(
        title: String,
        comments: List<CanvasComment> = emptyList(),
        untested: Boolean = false,
        tags: List<SneakTag> = emptyList(),
        hunks: List<CanvasHunk> = emptyList(),
        cases: List<SneakCase> = emptyList(),
    ) = CanvasChange(0, title, "", "", tags, untested, hunks, emptyList(), comments, cases)

    private fun comment(file: String, line: Int, body: String, verdict: String? = null, side: String = "head",
                        title: String = "", evidence: CommentEvidence? = null) =
        CanvasComment("c", "review", "", body, "concern", file, side, line, title = title, verdict = verdict, evidence = evidence)

    /**
     * A comment with verdict not_real; it yields no claim wherever it appears, so a change or
     * story holding only it drops out of the list.
     */
    private val notReal = comment("x.kt", 1, "NOT REAL", verdict = "not_real")

    @Test
    fun `numbers requirements, story claims and loose comments in one list, eliding what has no claim`() {
        val brief = ConfirmBrief.fromAudit(
            "main", "abc",
            stories = listOf(
                story(
                    "Auth",
                    change(
                        "Token check",
                        comments = listOf(comment("a.kt", 5, "null token", evidence = CommentEvidence("send no token", prove = "a 401"))),
                        untested = true,
                        tags = listOf(SneakTag("auth", "touches login", risk = true), SneakTag("style")),
                        hunks = listOf(CanvasHunk("a.kt", head = SneakSpan(3, 9), name = "check", status = "modified")),
                        cases = listOf(SneakCase(1, "check", "empty", "pass it")),
                    ),
                    change("Docs", comments = listOf(notReal)),
                ),
                story("Noise", change("Quiet", comments = listOf(notReal))),
                story("UI", change("Button", untested = true)),
            ),
            comments = listOf(comment("b.kt", 7, "body", side = "base", title = "Off by one"), notReal),
            requirements = listOf(ReviewRequirement("R1", "Login", "new", "signed out", after = "shows form", check = "open /")),
            verdicts = listOf(RequirementVerdictResponse("R1", "unmet", "no form")),
        )
        // Numbering runs across the whole list: the requirement is 1, then each shown change's
        // comment, risk tag, case and untested note, then loose comments. Stories keep their
        // positions, so the elided Noise story leaves a gap and UI stays 3; the style tag has no
        // risk flag and is not shown, and the hunk line gets no number.
        val list = """
            Requirements the change must meet

              1. Requirement R1, Login (the review judged it not met: no form)
                 When: signed out
                 After: shows form
                 Check: open /

            1. Auth

            Change 1.1: Token check
              check, a.kt:3-9 (modified)
              2. Comment (concern) at a.kt:5: null token
                 Break it with: send no token
                 Prove it: a 401
              3. Needs care, auth: touches login
              4. Try check, empty: pass it
              5. Its behavior changed and no test did.

            3. UI

            Change 3.1: Button
              6. Its behavior changed and no test did.

            On no change of a story

              7. Comment (concern) at b.kt:7 before the change: Off by one. body
        """.trimIndent()
        assertEquals(list, brief.list)
        // Comments 2 (a.kt:5, b.kt:7) + risks 1 + cases 1 + untested 2 + requirements 1 = 7
        // claims.
        assertEquals(listOf(2, 1, 1, 2, 1, 7), with(brief) { listOf(comments, risks, cases, untested, requirements, claims) })
        val ask = brief.ask!!
        assertTrue(ask.startsWith("Prove or disprove this audit of what changed between `main` and `abc` by running the app."))
        assertTrue(ask.endsWith("\n\n" + list))
        assertTrue("numbered 1 to 7. The first 1 claim is a requirement the change" in ask)
        assertTrue("1 claim carries the auditor's evidence" in ask)
    }

    @Test
    fun `worktree wording, and counts without ask or list when nothing is claimed`() {
        // A head of WORKTREE switches the ask to uncommitted-changes wording; one plain comment is
        // enough for an ask.
        val worktree = ConfirmBrief.fromAudit("main", "WORKTREE", emptyList(), listOf(comment("b.kt", 1, "x")))
        assertTrue(worktree.ask!!.startsWith("Prove or disprove this audit of the uncommitted changes against `main` by"))

        val none = ConfirmBrief.fromAudit(
            "main", "abc",
            listOf(story("Noise", change("Quiet", comments = listOf(notReal), tags = listOf(SneakTag("style"))))),
            listOf(notReal),
        )
        // A not-real comment and a tag without risk give no claim, so ask and list are null and
        // every count is 0.
        assertEquals(ConfirmBrief(null, 0, 0, 0, 0, null, 0), none)
    }
}
