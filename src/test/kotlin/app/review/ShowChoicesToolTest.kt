/*
 * Runs the choices tool directly and checks its widget and its failures. The question and answers
 * are trimmed, and blank or repeated answers are dropped before they are counted.
 */
package app.review

import com.altatix.client.Json
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class ShowChoicesToolTest {
    private fun ask(args: String) = runBlocking { ShowChoicesTool().execute(Json.mapper.readTree(args), ToolContext("m1")) }

    @Test
    fun `puts the question with its distinct answers beside the chat`() {
        val out = ask("""{"question":" Which? ","choices":["Yes"," Yes ","No",""]}""")
        assertEquals("Which?", out.preview)
        // The widget carries the message id, the type choices and the cleaned question and
        // answers.
        assertEquals(listOf("m1", "choices", mapOf("question" to "Which?", "choices" to listOf("Yes", "No"))), out.widget!!.let { listOf(it.messageId, it.type, it.data) })
    }

    @Test
    fun `no question, or other than two to four answers, fails with a next step`() {
        assertEquals("The question is empty.", assertFailsWith<ToolFailure> { ask("""{"question":" ","choices":["a","b"]}""") }.what)
        // Counts are taken after cleaning. "a" and " a " merge and the number is not counted,
        // giving 1. A string in place of a list counts 0. Five answers are one too many.
        for ((choices, n) in listOf("""["a"," a ",1]""" to 1, """"a,b"""" to 0, """["a","b","c","d","e"]""" to 5)) {
            val failure = assertFailsWith<ToolFailure>(choices) { ask("""{"question":"Q","choices":$choices}""") }
            assertEquals("A question takes two to four answers; $n were given.", failure.what)
        }
    }
}
