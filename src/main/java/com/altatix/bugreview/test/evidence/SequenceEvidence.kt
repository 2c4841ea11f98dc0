package com.altatix.bugreview.test.evidence

/** The execution sequence shown as evidence of a change: its request, its calls and the sequence. */
object SequenceEvidence {
    /** One HTTP request of a run: its method, path and status. */
    data class Exchange(
        val method: String,
        val path: String,
        val status: Int,
    )

    /**
     * One call from [from] to [to]; [seen] when a run showed it, [changed] when its source sits on
     * a changed line ([file], [line]).
     */
    data class Message(
        val from: String,
        val to: String,
        val label: String,
        val seen: Boolean,
        val changed: Boolean = false,
        val file: String? = null,
        val line: Int? = null,
    )

    /**
     * The calls drawn for one QA case; [seen] when a run showed them, else drawn from the code.
     * [notDrawn] counts the calls left out.
     */
    data class Sequence(
        val seen: Boolean,
        val caseId: String?,
        val label: String,
        val messages: List<Message> = emptyList(),
        val notDrawn: Int = 0,
    )
}
