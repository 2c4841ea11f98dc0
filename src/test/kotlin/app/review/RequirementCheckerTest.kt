/*
 * Checks RequirementChecker.findIssues, with each issue shown as "requirement field". good is a
 * requirement with every field filled; each case copies it and spoils or changes one field. In
 * these cases issues come out in input order and, within one requirement, in field order: id,
 * title, kind, when, before, after, check.
 */
package app.review

import com.altatix.client.response.ReviewRequirement
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals

class RequirementCheckerTest {
    private val good = ReviewRequirement("R1", "Price", "changed", "a usage call", "shows unpriced", "shows \$0", "run cli usage and read it")

    private fun issues(vararg r: ReviewRequirement) =
        RequirementChecker.findIssues(r.toList()).map { "${it.requirement} ${it.field}" }

    @Test
    fun `a well-written list has no issues`() {
        // A lower-case but unique "r2" is fine, a new one needs no before, and a kept one may have
        // the same after as before.
        assertEquals(emptyList(), issues(good, good.copy(id = "r2", kind = "new", before = ""), good.copy(id = "R3", kind = "kept", after = good.before)))
    }

    @Test
    fun `ids are R and a number, each used once in either case`() {
        // "R0" and "R01" are refused for their form. The first R1 passes, "r1" clashes with it
        // regardless of case, and the empty id is named by its place, "#5".
        assertEquals(
            listOf("R0 id", "R01 id", "r1 id", "#5 id"),
            issues(good.copy(id = "R0"), good.copy(id = "R01"), good, good.copy(id = "r1"), good.copy(id = "")),
        )
    }

    @Test
    fun `missing fields, a before for all but new, and an unchanged changed one are named`() {
        // A blank title, an unknown kind and empty when, after and check are each named once.
        assertEquals(
            listOf("R1 title", "R1 kind", "R1 when", "R1 after", "R1 check"),
            issues(good.copy(title = " ", kind = "odd", `when` = "", after = "", check = "")),
        )
        // changed and kept need a before and new does not. R4's after equals its before once case,
        // doubled spaces and the final period are set aside, so after is flagged.
        assertEquals(
            listOf("R1 before", "R2 before", "R4 after"),
            issues(
                good.copy(before = ""), good.copy(id = "R2", kind = "kept", before = " "),
                good.copy(id = "R3", kind = "new", before = ""),
                good.copy(id = "R4", before = "Returns 404.", after = "returns  404"),
            ),
        )
    }

    @Test
    fun `vague or unmeasured wording is flagged once per field, a number being the measure`() {
        // R2 says "faster" but gives "under 200 ms", and the number counts as a measure, so R2 is
        // not flagged. R3 gets one issue for after, which names "as expected" even though "faster"
        // comes first in its text.
        val found = RequirementChecker.findIssues(
            listOf(
                good.copy(`when` = "it works properly", after = "the page loads faster"),
                good.copy(id = "R2", after = "the page loads faster, under 200 ms"),
                good.copy(id = "R3", after = "it is faster and as expected"),
            ),
        )
        // Each issue text starts with the quoted word it flags; it is cut at the closing quote for
        // comparison.
        assertEquals(
            listOf("R1 when “works", "R1 after “faster", "R3 after “as expected"),
            found.map { "${it.requirement} ${it.field} ${it.text.substringBefore('”')}" },
        )
    }

    @Test
    fun `a check must be steps anyone can redo`() {
        // A blank check, "run the tests" and "make sure that this works." are refused. R4 names
        // where to go and a count to see, so it passes.
        assertEquals(
            listOf("R1 check", "R2 check", "R3 check"),
            issues(
                good.copy(check = " "), good.copy(id = "R2", check = "run the tests"),
                good.copy(id = "R3", check = "make sure that this works."),
                good.copy(id = "R4", check = "open settings and check it shows 3 rows"),
            ),
        )
    }
}
