/*
 * Turns a Sequence into a Markdown section holding a Mermaid sequence diagram. render first gives
 * every participant of the visible messages an alias. It then writes declarations only for
 * participants that needed renaming, one arrow per message, and a note counting what was left out.
 * The alias map is created per call and keeps first-seen order, which sets both the declaration
 * order and the note's span.
 */
package app.review

import com.altatix.bugreview.test.evidence.SequenceEvidence.Sequence

internal object MermaidRenderer {
    /**
     * A name matching this, up to 48 characters, is used directly as its own Mermaid identifier.
     */
    private val identifierPattern = Regex("""^[A-Za-z_][A-Za-z0-9_]{0,47}$""")

    fun render(sequence: Sequence): String {
        if (sequence.messages.isEmpty()) return ""

        val visibleMessages = sequence.messages.take(MAX_VISIBLE_MESSAGES)
        // For example, 50 messages with notDrawn 3 give 10 + 3 = 13 hidden calls; a negative
        // notDrawn counts as 0.
        val hiddenCalls = maxOf(sequence.messages.size - visibleMessages.size, 0) +
            maxOf(sequence.notDrawn, 0)
        val aliasesByParticipant = LinkedHashMap<String, String>()
        val renamedParticipants = LinkedHashSet<String>()

        // Aliases are all assigned before writing, because Mermaid declarations must come ahead of
        // the messages that use them.
        for (message in visibleMessages) {
            participantAlias(aliasesByParticipant, renamedParticipants, message.from)
            participantAlias(aliasesByParticipant, renamedParticipants, message.to)
        }

        return buildString {
            appendLine("### Execution sequence")
            appendLine()
            appendLine("_${stripMarkdown(sequence.label)}_")
            appendLine()
            appendLine("```mermaid")
            appendLine("sequenceDiagram")

            for ((participant, alias) in aliasesByParticipant) {
                if (participant in renamedParticipants) {
                    appendLine("  participant $alias as ${escapeLabel(participant)}")
                }
            }

            for (message in visibleMessages) {
                val from = aliasesByParticipant.getValue(message.from)
                val to = aliasesByParticipant.getValue(message.to)
                // A message seen in a run draws a solid arrow; one only inferred draws a dashed
                // arrow.
                val arrow = if (message.seen) "->>" else "-->>"
                val changedMarker = if (message.changed) " [changed]" else ""
                appendLine("  $from$arrow$to: ${escapeLabel(message.label)}$changedMarker")
            }

            if (hiddenCalls > 0 && aliasesByParticipant.isNotEmpty()) {
                val firstParticipant = aliasesByParticipant.values.first()
                val lastParticipant = aliasesByParticipant.values.last()
                // The note spans from the first-seen to the last-seen participant, or sits over
                // one participant when only one exists.
                val notePlacement = if (firstParticipant == lastParticipant) {
                    firstParticipant
                } else {
                    "$firstParticipant,$lastParticipant"
                }
                appendLine("  Note over $notePlacement: +$hiddenCalls more calls not shown")
            }

            append("```")
        }
    }

    private fun participantAlias(
        aliasesByParticipant: LinkedHashMap<String, String>,
        renamedParticipants: LinkedHashSet<String>,
        participant: String,
    ): String = aliasesByParticipant.getOrPut(participant) {
        // A name is renamed when it is not a valid identifier or is already another participant's
        // alias. For example, after a participant literally named "P2", the name "a b" starts at
        // candidate 2, finds "P2" taken and becomes "P3".
        if (identifierPattern.matches(participant) && participant !in aliasesByParticipant.values) {
            participant
        } else {
            val alias = (aliasesByParticipant.size + 1).let { next ->
                var candidate = next
                while ("P$candidate" in aliasesByParticipant.values) candidate++
                "P$candidate"
            }
            renamedParticipants += participant
            alias
        }
    }

    // Keeps the label on one line and replaces separator, '#' and arrow fragments.
    private fun escapeLabel(value: String): String =
        value
            .replace("\r", " ")
            .replace("\n", " ")
            .replace(';', ',')
            .replace('#', '_')
            .replace("-->", "->")
            .replace("->>", "->")
            .replace("-->>", "->")
            .trim()
            .take(MAX_LABEL_LENGTH)

    /**
     * Removes characters that would break the surrounding _..._ italics and caps the label at 160
     * characters.
     */
    private fun stripMarkdown(value: String): String =
        value
            .replace(Regex("""[`*_\[\]<>|]"""), "")
            .replace('\n', ' ')
            .trim()
            .take(160)

    private const val MAX_VISIBLE_MESSAGES = 40
    private const val MAX_LABEL_LENGTH = 90
}
