/*
 * Builds a Sequence from a depth-first walk over referenceLookup results, optionally framed by an
 * HTTP exchange. buildSequence owns the visited set, message list and notDrawn counter, and
 * collectCallees fills them recursively. maxMessages limits only the walked messages, not the two
 * exchange messages.
 */
package app.review

import com.altatix.bugreview.test.evidence.SequenceEvidence.Exchange
import com.altatix.bugreview.test.evidence.SequenceEvidence.Message
import com.altatix.bugreview.test.evidence.SequenceEvidence.Sequence
import com.altatix.client.response.ReferenceStep
import com.altatix.client.response.ReferencesResponse
import com.altatix.codereview.context.ChangedSymbol

/**
 * Builds a sequence for a changed symbol by walking its callees through the
 * reference lookup. Messages whose source sits on a changed line are flagged;
 * nothing is asserted as executed.
 */
internal class ReferenceSequenceBuilder(
    private val referenceLookup: (String) -> ReferencesResponse?,
    private val maxMessages: Int = DEFAULT_MAX_MESSAGES,
    private val maxDepth: Int = DEFAULT_MAX_DEPTH,
) {
    fun buildSequence(
        symbol: ChangedSymbol,
        exchange: Exchange?,
        changed: Map<String, Set<Int>>,
    ): Sequence {
        val entry = resolveOwner(symbol.owner, symbol.file)
        val messages = mutableListOf<Message>()
        var notDrawn = 0
        val visited = HashSet<String>()

        val symbolId = symbol.indexId
        // Without an index id there is no walk, leaving only the exchange messages, or none.
        if (symbolId != null) collectCallees(symbolId, entry, 1, visited, messages, changed) { notDrawn++ }

        val allMessages = buildList {
            // The request goes from Client to the entry first, and the status reply comes back
            // last.
            if (exchange != null) add(Message("Client", entry, "${exchange.method} ${exchange.path}", seen = true))
            addAll(messages)
            if (exchange != null) add(Message(entry, "Client", exchange.status.toString(), seen = true))
        }
        return Sequence(
            seen = false,
            caseId = null,
            label = "Drawn from the code: not seen in a run",
            messages = allMessages,
            notDrawn = notDrawn,
        )
    }

    private fun collectCallees(
        callerId: String,
        callerName: String,
        depth: Int,
        visited: HashSet<String>,
        out: MutableList<Message>,
        changed: Map<String, Set<Int>>,
        onNotDrawn: () -> Unit,
    ) {
        // A callee reached again still gets a message from its new caller, but it is never
        // expanded twice, so cycles end.
        if (!visited.add(callerId)) return
        val response = referenceLookup(callerId)
        val callees = response?.callees.orEmpty()
        for (callee in callees) {
            // Past the cap, each remaining sibling only increments notDrawn. Its own callees are
            // never looked up or counted, so the count is a lower bound. For example, 30 root
            // callees with a cap of 24 give 24 messages and 6 not drawn.
            if (out.size >= maxMessages) {
                onNotDrawn()
                continue
            }
            out += createCallMessage(callerName, callee, changed)
            // The root walks at depth 1, so with maxDepth 4 messages reach four levels below the
            // symbol and depth-4 callees are not expanded.
            if (depth < maxDepth) {
                collectCallees(callee.id, resolveOwner(callee.owner, callee.file), depth + 1, visited, out, changed, onNotDrawn)
            }
        }
    }

    private fun createCallMessage(
        callerName: String,
        step: ReferenceStep,
        changed: Map<String, Set<Int>>,
    ): Message {
        val callee = resolveOwner(step.owner, step.file)
        return Message(
            from = callerName,
            to = callee,
            label = step.label,
            seen = false,
            changed = step.line in changed[step.file].orEmpty(),
            file = step.file,
            line = step.line,
        )
    }

    /**
     * A blank owner falls back to the file's base name, for example "src/app/Foo.kt" gives "Foo".
     */
    private fun resolveOwner(owner: String, file: String): String =
        owner.ifBlank { file.substringAfterLast('/').substringBefore('.') }

    companion object {
        private const val DEFAULT_MAX_MESSAGES = 24
        private const val DEFAULT_MAX_DEPTH = 4
    }
}
