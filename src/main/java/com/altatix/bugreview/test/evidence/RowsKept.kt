package com.altatix.bugreview.test.evidence

/** The reads a test run made on the connected database, in the order they were made. */
class RowsKept {
    /**
     * One read: its statement, the [columns], the [rows] kept (none when values are hidden), the
     * [total] counted, whether more rows were left uncounted ([open]) and when it ran ([at]).
     */
    data class Read(
        val sql: String,
        val columns: List<String>,
        val rows: List<List<String>>,
        val total: Int,
        val open: Boolean,
        val at: Long,
    )

    private val reads = mutableListOf<Read>()

    @Synchronized
    fun record(read: Read) {
        reads += read
    }

    @Synchronized
    fun reads(): List<Read> = reads.toList()
}
