/*
 * Tests ReadRowsTool, the read-only SQL tool, and SqlChecker, which finds and classifies a single
 * statement. The refusal tests use a connection no driver can open, so any statement that got past
 * the checks would fail on connect. The PostgreSQL tests need REVIEW_TEST_DB_URL. One goes through
 * the served app's read_rows route to check paging at 50 rows a page. The other checks that hidden
 * values leave only the column names and the count, in the output and in what RowsKept records.
 */
package app.review

import com.altatix.bugreview.test.evidence.RowsKept
import com.altatix.client.Json
import com.altatix.datasource.query.StatementKind
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class ReadRowsToolTest {
    // No driver serves this url, so a statement that got as far as running would fail otherwise.
    private val connector = ConnectionResolver(mapOf("db" to SqlConnection("jdbc:none:db")))

    /**
     * Builds a fresh tool for each call and wraps sql as the JSON arguments the tool reads.
     */
    private fun read(connection: String, sql: String) = runBlocking {
        ReadRowsTool(connector, connection, true, null)
            .execute(Json.mapper.readTree(Json.write(mapOf("sql" to sql))), ToolContext())
    }

    /** The PostgreSQL database that .ci/run starts, with its table items of 60 rows; outside CI, none skips. */
    private fun database(): SqlConnection {
        val url = System.getenv("REVIEW_TEST_DB_URL")
        // Outside CI a missing URL skips the test. In CI it is not skipped, and url!! throws, so
        // the test fails instead of passing quietly.
        assumeTrue(url != null || System.getenv("CI") != null, "REVIEW_TEST_DB_URL is not set")
        return SqlConnection(url!!, System.getenv("REVIEW_TEST_DB_USER"))
    }

    @Test
    fun `refuses a write without running it, and names an unknown connection`() {
        val update = read("db", "UPDATE users SET admin = true")
        // A write is refused before any connection is tried, and its preview says it was not run.
        assertEquals("UPDATE changes data or schema. This tool only reads." to "Not run", update.text to update.preview)
        val unknown = read("other", "SELECT 1")
        assertEquals("No database connection named 'other' is connected." to "Not run", unknown.text to unknown.preview)
        // A second statement after the semicolon is counted and refused, even though the first one
        // is a read.
        assertEquals("That is 2 statements; run one at a time.", read("db", "SELECT 1; DROP TABLE users").text)
    }

    @Test
    fun `one statement is read past its quotes and comments, and a change inside a read is named`() {
        // Semicolons inside a string, inside a quoted identifier, in a line comment and in a block
        // comment do not end the statement. The result is trimmed of leading spaces, the ending
        // semicolon and the trailing comments.
        val quoted = SqlChecker.check("  SELECT ';' AS \"a;b\"; -- ; DROP TABLE users\n/* ; */", null)
        assertEquals(Triple("SELECT ';' AS \"a;b\"", StatementKind.READ, "SELECT"), Triple(quoted.sql, quoted.kind, quoted.verb))
        // A DELETE nested in a WITH makes the whole statement a write, and DELETE is reported as
        // its verb.
        val hidden = SqlChecker.check("WITH gone AS (DELETE FROM users RETURNING id) SELECT * FROM gone", null)
        assertEquals(StatementKind.WRITE to "DELETE", hidden.kind to hidden.verb)
        // EXPLAIN ANALYZE of a DROP counts as a schema change, and lower-case keywords are read
        // the same.
        assertEquals(StatementKind.SCHEMA, SqlChecker.check("explain analyze drop table users", null).kind)
        val backticks = "SELECT `a;b` FROM t # ;"
        // With a non-null second argument, backtick identifiers and # comments are understood, so
        // the text reads as one SELECT. With null, the same text raises QueryException.
        assertEquals(StatementKind.READ, SqlChecker.check(backticks, "{}").kind)
        assertThrows(QueryException::class.java) { SqlChecker.check(backticks, null) }
    }

    @Test
    fun `the start's read_rows pages through a PostgreSQL table of REVIEW_DB and refuses an UPDATE`(@TempDir dir: Path) {
        // showValues = true is set on the saved connection, so row values appear in the output;
        // REVIEW_DB picks the "pg" entry.
        Files.writeString(dir.resolve("connections.json"), Json.write(mapOf("pg" to database().copy(showValues = true))))
        val app = serve(ReviewApp(dir, dir, mapOf("REVIEW_DB" to "pg")), 0)
        try {
            // Posts the sql and page number to the app's read_rows tool route and returns the text
            // it answers.
            val page = { sql: String, n: Int -> postTool(app.address.port, "read_rows", Json.write(mapOf("sql" to sql, "page" to n)))["text"].asString() }
            val first = page("SELECT id, name FROM items ORDER BY id;", 1)
            // Page 1 of 60 rows shows rows 1 to 50, then a hint to ask for page 2. A trailing
            // semicolon is accepted.
            assertTrue("60 rows. Columns: id | name\n1 | item 1\n" in first && "50 | item 50\n[Rows 1 to 50 are shown; ask for page 2.]" in first, first)
            val second = page("SELECT id, name FROM items ORDER BY id", 2)
            // Page 2 shows rows 51 to 60, closes the code block and has no hint, since it is the
            // last page.
            assertTrue("\n51 | item 51\n" in second && "60 | item 60\n```" in second && "ask for page" !in second, second)
            assertTrue("Page 3 is past the last row." in page("SELECT id, name FROM items", 3))
            assertEquals("UPDATE changes data or schema. This tool only reads.", page("UPDATE items SET name = 'x'", 1))
        } finally {
            app.stop(0)
        }
    }

    @Test
    fun `hidden values give only the columns and the count, and the read is kept without rows`() = runBlocking {
        val kept = RowsKept()
        // The connection has no showValues and the flag passed is false. RowsKept records each
        // read.
        val tool = ReadRowsTool(ConnectionResolver(mapOf("pg" to database())), "pg", false, kept)
        val out = tool.execute(Json.mapper.readTree("""{"sql":"SELECT * FROM items WHERE id <= 3"}"""), ToolContext())
        // Only the count and the columns are printed; no "item" value appears.
        assertTrue("3 rows. Columns: id | name\n```" in out.text && "item" !in out.text, out.text)
        // The kept read has the total 3, open false and no rows.
        assertEquals(listOf(Triple(3, false, emptyList<List<String>>())), kept.reads().map { Triple(it.total, it.open, it.rows) })
    }
}
