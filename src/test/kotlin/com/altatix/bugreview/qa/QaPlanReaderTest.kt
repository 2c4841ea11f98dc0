/*
 * Tests QaPlanReader.read, which finds a fenced qa-plan JSON block in free text and checks its
 * cases against the change's hunk ids and a set of known names, reporting kept cases, dropped
 * cases, unexercised hunks and hunks nothing mentions.
 */
package com.altatix.bugreview.qa

import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class QaPlanReaderTest {
    private val hunks = listOf("a.kt@1-1", "a.kt@9-10", "b.kt@3-3")

    private fun block(json: String) = "My plan:\n```qa-plan\n$json\n```\nOn to the cases."

    @Test
    fun `a plan's cases keep this change's hunks and known names, and drop what covers nothing of it`() {
        val text = block(
            """{"cases": [
              {"id": "Q1", "kind": "happy", "title": "t1", "why": "w", "hunks": ["a.kt@1-1", "x.kt@1-1"], "covers": ["caller:f", "caller:g"]},
              {"id": "q1", "title": "same id", "hunks": ["a.kt@9-10"]},
              {"title": "no id", "hunks": ["a.kt@9-10"]},
              {"id": "Q3", "title": "elsewhere", "hunks": ["x.kt@1-1"]},
              {"id": "Q4", "kind": "edge", "title": "req", "requirement": "R1"}
            ], "unexercised": [{"hunk": "b.kt@3-3", "why": "config only"}, {"hunk": "zz@1-1", "why": "?"}]}""",
        )
        // Q1 keeps a.kt@1-1 and moves x.kt@1-1 and the unknown caller:g to their own lists; q1
        // repeats Q1's id apart from case, the case with no id is dropped and reported by its
        // title, Q3 covers only foreign hunks, and Q4 stays through its requirement. zz@1-1 is no
        // hunk of this change, and a.kt@9-10 is named only by dropped cases, so it is unmentioned.
        val reading = QaPlanReader.read(text, hunks, setOf("caller:f"))

        val q1 = QaPlanReader.Case("Q1", "happy", "t1", null, "w", listOf("a.kt@1-1"), listOf("caller:f"), listOf("caller:g"), listOf("x.kt@1-1"))
        assertEquals(listOf(q1, QaPlanReader.Case("Q4", "edge", "req", "R1")), reading.cases)
        assertEquals(listOf("q1", "no id", "Q3"), reading.dropped)
        assertEquals(listOf(QaPlanReader.Unexercised("b.kt@3-3", "config only")), reading.unexercised)
        assertEquals(listOf("a.kt@9-10"), reading.unmentioned)
        assertFalse(reading.noPlan)
    }

    @Test
    fun `a text without a whole JSON object block holds no plan, while an empty plan leaves every hunk unmentioned`() {
        // No fence, a body that is not JSON, a JSON array and an unclosed fence all count as no
        // plan.
        for (text in listOf("No plan yet.", block("not json"), block("[1]"), "```qa-plan\n{\"cases\": []}")) {
            assertTrue(QaPlanReader.read(text, hunks, emptySet()).noPlan, text)
        }
        // An empty object is a plan with no cases, so every hunk is unmentioned.
        assertEquals(QaPlanReader.Reading(unmentioned = hunks), QaPlanReader.read(block("{}"), hunks, emptySet()))
    }
}
