/*
 * Checks that ReferenceSequenceBuilder turns a changed symbol's callees into a Sequence. Also
 * checks that MermaidRenderer draws a Sequence as a fenced mermaid block under a heading, with a
 * note counting the calls left out.
 */
package app.review

import com.altatix.bugreview.test.evidence.SequenceEvidence.Exchange
import com.altatix.bugreview.test.evidence.SequenceEvidence.Message
import com.altatix.bugreview.test.evidence.SequenceEvidence.Sequence
import com.altatix.client.response.*
import com.altatix.codereview.context.ChangedSymbol
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class MermaidRendererTest {
    @Test
    fun `a changed symbol's callees are drawn between its request and response, capped and flagged`() {
        // Callees are keyed by index id. s2 calls back to s1 with a label holding the ->> and #
        // characters, which the renderer rewrites. s3 has no entry of its own.
        val callees = mapOf(
            "s1" to listOf(ReferenceStep("s2", "Order Repo", "src/Repo.kt", 10, "save(order)"), ReferenceStep("s3", "", "src/Mailer.kt", 5, "send")),
            "s2" to listOf(ReferenceStep("s1", "", "src/OrderService.kt", 3, "call->>back; #1")),
        )
        // The lookup returns null for ids with no callees, and at most 2 messages are drawn.
        val builder = ReferenceSequenceBuilder({ id -> callees[id]?.let { ReferencesResponse(it) } }, maxMessages = 2)
        val sequence = builder.buildSequence(ChangedSymbol("", "src/OrderService.kt", "s1"), Exchange("POST", "/orders", 201), mapOf("src/Repo.kt" to setOf(10)))
        // The blank owner falls back to the file name, OrderService. "Order Repo", which has a
        // space, gets the alias P3. The callback to s1 is drawn before the call to s3, which the
        // cap of 2 leaves out, hence "+1 more". ->> and # in the label become -> and _.
        assertEquals(
            """
            ### Execution sequence

            _Drawn from the code: not seen in a run_

            ```mermaid
            sequenceDiagram
              participant P3 as Order Repo
              Client->>OrderService: POST /orders
              OrderService-->>P3: save(order) [changed]
              P3-->>OrderService: call->back, _1
              OrderService->>Client: 201
              Note over Client,P3: +1 more calls not shown
            ```
            """.trimIndent(),
            MermaidRenderer.render(sequence),
        )
    }

    @Test
    fun `an empty sequence draws nothing, and only the first 40 calls are drawn`() {
        // With no messages, nothing is drawn, even though 3 calls are counted as not drawn.
        assertEquals("", MermaidRenderer.render(Sequence(true, "Q1", "l", notDrawn = 3)))
        // 45 messages plus 3 already not drawn. The label's *, [ and ] are removed, and the label
        // is shown in italics.
        val long = MermaidRenderer.render(Sequence(true, "Q1", "a *b* [c]", List(45) { Message("A", "A", "m", true) }, 3))
        assertEquals(40, long.lines().count { it == "  A->>A: m" })
        // 45 - 40 drawn + 3 = 8 calls not shown.
        assertEquals(listOf("_a b c_", "  Note over A: +8 more calls not shown"), long.lines().filter { it.startsWith("_") || "Note" in it })
    }
}
