package app.review

import com.altatix.datasource.query.StatementKind

/**
 * Reads one SQL statement before it is run: what kind it is and its verb. Text with more than one
 * statement is refused.
 *
 * Quotes and comments are skipped, so a `;` or a verb inside them counts for nothing. BigQuery's
 * rules add backtick quotes, `#` comments and backslash escapes.
 */
object SqlChecker {

    /** The statement to run (trimmed, without its `;`), its [kind] and its [verb]. */
    data class Checked(val sql: String, val kind: StatementKind, val verb: String)

    private val readVerbs = setOf("SELECT", "WITH", "VALUES", "TABLE", "SHOW", "EXPLAIN", "DESCRIBE", "DESC")
    private val schemaVerbs = setOf("CREATE", "ALTER", "DROP", "TRUNCATE", "RENAME", "COMMENT", "GRANT", "REVOKE")

    /** Words that make a query change something wherever they stand, e.g. in a WITH or after EXPLAIN ANALYZE. */
    private val changingWords = setOf("INSERT", "UPDATE", "DELETE", "MERGE", "INTO", "CREATE", "ALTER", "DROP", "GRANT", "REVOKE")

    private class Piece(val text: String, val words: List<String>)

    fun check(sql: String, bigqueryConfig: String?): Checked {
        val pieces = split(sql, bigquery = bigqueryConfig != null)
        if (pieces.isEmpty()) throw QueryException("No statement given.")
        if (pieces.size > 1) throw QueryException("That is ${pieces.size} statements; run one at a time.")
        val piece = pieces.single()
        val first = piece.words.firstOrNull() ?: piece.text
        val changing = piece.words.firstOrNull { it in changingWords }
        return when {
            first in readVerbs && changing == null -> Checked(piece.text, StatementKind.READ, first)
            (changing ?: first) in schemaVerbs -> Checked(piece.text, StatementKind.SCHEMA, changing ?: first)
            else -> Checked(piece.text, StatementKind.WRITE, changing ?: first)
        }
    }

    /** The statements of [sql] with their words, upper-cased; quotes and comments are left out of the words. */
    private fun split(sql: String, bigquery: Boolean): List<Piece> {
        val pieces = mutableListOf<Piece>()
        val words = mutableListOf<String>()
        var start = 0
        var content = false
        var i = 0
        fun close(end: Int) {
            if (content) pieces += Piece(sql.substring(start, end).trim(), words.toList())
            words.clear()
            content = false
            start = end + 1
        }
        while (i < sql.length) {
            val c = sql[i]
            when {
                c == '\'' || c == '"' || (bigquery && c == '`') -> {
                    content = true
                    i = skipQuoted(sql, i, bigquery)
                }
                sql.startsWith("--", i) || (bigquery && c == '#') ->
                    i = sql.indexOf('\n', i).let { if (it < 0) sql.length else it + 1 }
                sql.startsWith("/*", i) ->
                    i = sql.indexOf("*/", i + 2).let { if (it < 0) sql.length else it + 2 }
                c == ';' -> {
                    close(i)
                    i++
                }
                c.isLetter() || c == '_' -> {
                    var end = i + 1
                    while (end < sql.length && (sql[end].isLetterOrDigit() || sql[end] == '_' || sql[end] == '$')) end++
                    words += sql.substring(i, end).uppercase()
                    content = true
                    i = end
                }
                else -> {
                    if (!c.isWhitespace()) content = true
                    i++
                }
            }
        }
        close(sql.length)
        return pieces
    }

    /** The index after the quoted text that opens at [open]; a doubled quote stays inside it. */
    private fun skipQuoted(sql: String, open: Int, bigquery: Boolean): Int {
        val quote = sql[open]
        var i = open + 1
        while (i < sql.length) {
            when {
                bigquery && sql[i] == '\\' -> i += 2
                sql[i] == quote && sql.getOrNull(i + 1) == quote -> i += 2
                sql[i] == quote -> return i + 1
                else -> i++
            }
        }
        return sql.length
    }
}
