package app.review

import com.altatix.client.response.DraftLogLine

/**
 * The log of a run: lines numbered from 1 in the order they are written, each stamped with its
 * time. [onChange] runs after every new line.
 */
class HunkTracker(private val onChange: () -> Unit) {
    private val lines = ArrayList<DraftLogLine>()

    /** [path] is the file or screenshot key the line names, [approvalId] its tag and [verifies] its requirement. */
    fun add(
        kind: String,
        text: String,
        path: String? = null,
        line: Int? = null,
        approvalId: String? = null,
        verifies: String? = null,
    ) {
        synchronized(lines) {
            lines += DraftLogLine(lines.size + 1, kind, text, System.currentTimeMillis(), approvalId, path, verifies, line)
        }
        onChange()
    }

    fun entries(): List<DraftLogLine> = synchronized(lines) { lines.toList() }

    /** The lines after line [seq]; all of them for 0. */
    fun linesFrom(seq: Int): List<DraftLogLine> =
        synchronized(lines) { lines.subList(seq.coerceIn(0, lines.size), lines.size).toList() }
}
