/*
 * Checks RequirementReformatter.parseResponse, which turns a model's reply into draft requirements
 * with a reply text and their issues. The ids helper builds replies that hold only ids, so the
 * numbering can be traced against saved (existing) and draft ids.
 */
package app.review

import com.altatix.client.response.ReviewRequirement
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class RequirementReformatterTest {
    private fun parse(raw: String, existing: List<String> = emptyList(), draft: List<String> = emptyList()) =
        RequirementReformatter.parseResponse(raw, existing.map { ReviewRequirement(it) }, draft.map { ReviewRequirement(it) })

    private fun ids(vararg ids: String, existing: List<String> = emptyList(), draft: List<String> = emptyList()) =
        parse(ids.joinToString(",", """{"requirements":[""", "]}") { """{"id":"$it"}""" }, existing, draft).requirements.map { it.id }

    @Test
    fun `a fenced reply becomes tidied drafts with their issues`() {
        // The JSON inside a code fence is read. The title is trimmed, the kind lower-cased, the id
        // upper-cased and the blank quote dropped. The second item gets R2 and the kind changed.
        val out = parse(
            """```json
            {"reply":" ","requirements":[{"id":"r1","title":" Price ","kind":"NEW","before":"old","after":"x","quote":" "},
            {"kind":"odd","before":" was "}]}
            ```""",
        )
        assertEquals(
            listOf(ReviewRequirement("R1", "Price", "new", after = "x"), ReviewRequirement("R2", kind = "changed", before = "was")),
            out.requirements,
        )
        // A blank reply is replaced by a message with the count.
        assertEquals("Drafted 2 requirements. Review and confirm to add them.", out.reply)
        assertEquals(RequirementChecker.findIssues(out.requirements), out.issues)
        // JSON surrounded by prose is still found, and a non-blank reply is kept as given.
        assertEquals("Done.", parse("""Sure: {"reply":"Done.","requirements":[{}]} ok""").reply)
    }

    @Test
    fun `ids avoid saved ones unless the draft holds them, are never repeated, and at most 30 come back`() {
        // R1 is saved, so it takes the next free number, R3. The given R3 then takes R4, and its
        // repeat takes R5.
        assertEquals(listOf("R3", "R4", "R5"), ids("R1", "R3", "R3", existing = listOf("R1", "R2")))
        // R1 stays because the draft holds it. R0, R07 and R1000 take R3 to R5, since the saved
        // "r2" blocks R2 regardless of case. "r9" becomes R9, and the empty id takes R6.
        assertEquals(
            listOf("R1", "R3", "R4", "R5", "R9", "R6"),
            ids("R1", "R0", "R07", "R1000", "r9", "", existing = listOf("R1", "r2"), draft = listOf("R1")),
        )
        // 31 empty ids give R1 to R30, and the 31st is dropped.
        assertEquals((1..30).map { "R$it" }, ids(*Array(31) { "" }))
    }

    @Test
    fun `a reply that is not an object with requirements is a 502`() {
        // Prose with no JSON, an array, an object without requirements, an empty list and broken
        // JSON all end in a 502.
        for (raw in listOf("no json", "[1, 2]", """{"reply":"hi"}""", """{"requirements":[]}""", """{"requirements": [{"id": }""")) {
            assertEquals(502, assertFailsWith<CodedException>(raw) { parse(raw) }.code)
        }
    }
}
