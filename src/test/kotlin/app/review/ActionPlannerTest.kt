/*
 * Checks how ActionPlanner.buildActions turns a confirm brief, a canvas analysis, a draft state,
 * changed-test data and workspace counts into an ordered list of action rows. Each test builds its
 * inputs with the small helpers below and compares either the whole list or one row's text with
 * literal strings, so any change to the planner's wording or row order shows up here.
 */
package app.review

import com.altatix.bugreview.ConfirmBrief
import com.altatix.client.response.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class ActionPlannerTest {
    /**
     * Only the comment and anchored counts vary. The tests show the triage row counting comments
     * minus anchored, 5 - 3 = 2, and giving no row when the two are equal.
     */
    private fun analysis(comments: Int, anchored: Int) =
        CanvasAnalysis(emptyList(), emptyList(), emptyList(), comments, anchored, 0, 0, 0L, null, emptyList(), null)

    private fun draft(state: String, comments: Int = 0) = CanvasDraft(state, comments, null, null)

    /**
     * A brief with no ask and every count zero, so any find-bugs row must come from unreviewed
     * commits.
     */
    private val noClaims = ConfirmBrief(null, 0, 0, 0, 0)

    @Test
    fun `offers a row for each thing there is to act on`() {
        // The find-bugs row's count is the sum of the claims: 2 comments + 1 case + 1 requirement
        // = 4. The ask "ASK" is carried through as the row's fourth field.
        val brief = ConfirmBrief("ASK", comments = 2, risks = 0, cases = 1, untested = 0, requirements = 1)
        // Two changed test files with one command give a run-tests row with count 2 that carries
        // the command. Three range files with uncommitted work give a commit row with count 3.
        val actions = ActionPlanner.buildActions(
            brief, analysis(5, 3), draft("none"), SneakTesting(2, listOf("mvn test")),
            unreviewedCommits = 0, rangeFiles = 3, uncommitted = true,
        )
        // The rows come in a fixed order: find-bugs, draft-review, triage, run-tests, commit.
        assertEquals(
            listOf(
                CanvasAction("find-bugs", "A run of the app can show 1 requirement, 2 comments and 1 case to try: until one does, none of it is proven.", 4, "ASK"),
                CanvasAction("draft-review", "No review comments are drafted for this range yet."),
                CanvasAction("triage", "2 findings of the analyzers are not judged in context yet.", 2),
                CanvasAction("run-tests", "2 test files changed with it; nothing here has run them.", 2, commands = listOf("mvn test")),
                CanvasAction("commit", "3 files of uncommitted work.", 3),
            ),
            actions,
        )
    }

    @Test
    fun `leaves out rows with nothing to act on, and unreviewed commits alone offer a hunt`() {
        // With no claims, draft "none" gives no row here, unlike the first test. Three range files
        // with uncommitted work still give no commit row.
        assertEquals(
            emptyList<CanvasAction>(),
            ActionPlanner.buildActions(noClaims, analysis(3, 3), draft("none"), SneakTesting(), 0, 0, true),
        )
        // One unreviewed commit alone offers a hunt with count 0. A ready draft with 2 comments
        // and a clean tree add no rows.
        assertEquals(
            listOf(CanvasAction("find-bugs", "The page makes no claim a run could show; a hunt looks in what changed by itself.", 0)),
            ActionPlanner.buildActions(noClaims, analysis(0, 0), draft("ready", 2), SneakTesting(), 1, 4, false),
        )
    }

    @Test
    fun `one draft row by the draft's state`() {
        // The text of the only row, or null when there is none or more than one.
        fun row(state: String, comments: Int = 0) =
            ActionPlanner.buildActions(noClaims, analysis(0, 0), draft(state, comments), SneakTesting(), 0, 1, false)
                .singleOrNull()?.text
        assertEquals("The last draft of the review's comments did not finish.", row("failed"))
        assertEquals("The review's comments are being drafted now.", row("drafting"))
        assertEquals("The drafted review has no comment left on this range.", row("ready"))
        // A ready draft that still has a comment offers nothing.
        assertNull(row("ready", 1))
    }
}
