package app.review

import com.altatix.bugreview.test.evidence.RowsKept
import com.altatix.datasource.query.StatementKind
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode
import java.sql.ResultSet
import java.sql.SQLException
import kotlin.coroutines.cancellation.CancellationException

/**
 * Runs a single read against the connected database, so the agent can see data before and after
 * a case. It sees only what the person has allowed it to see.
 *
 * When the person has not let the tool read values (showValues is false), only the columns and the
 * row count come back.
 *
 * Page 1-based, 50 rows at a time. The agent is told the total, so it knows when to fetch the
 * next page.
 */
internal class ReadRowsTool(
  private val connector: ConnectionResolver,
  private val connectionName: String,
  private val showValues: Boolean,
  private val rowsKept: RowsKept?,
) : AgentTool {

  override val name: String = "read_rows"
  override val title: String = "Reading rows"

  override val description: String =
    "Run one read (SELECT) on the database the person connected, to see data before and after a case. " +
      if (showValues) {
        "Rows come back 50 a page; ask for the next with `page`."
      } else {
        "Only the columns and the number of rows come back: the person has not let you read values."
      }

  override val schema: JsonObjectSchema = JsonObjectSchema.builder()
    .addStringProperty("sql", "One read statement.")
    .addIntegerProperty("page", "Page of rows, from 1. Default 1.")
    .required("sql")
    .build()

  override suspend fun execute(input: JsonNode, context: ToolContext): ToolOutput {
    val sql = input.path("sql").asString("")
    // A missing page, or one below 1, becomes page 1.
    val page = input.path("page").asInt(1).coerceAtLeast(1)

    return try {
      val resolved = connector.resolve(connectionName)
      val check = SqlChecker.check(sql, resolved.sql.bigqueryConfig)

      // Only read statements are run here.
      if (check.kind != StatementKind.READ) {
        return notRun("${check.verb} changes data or schema. This tool only reads.")
      }

      val result = connector.withConnection(resolved) { connection ->
        connection.prepareStatement(check.sql).use { statement ->
          statement.queryTimeout = QUERY_TIMEOUT_SECONDS
          // The statement returned by the checker is run, not the raw input.
          statement.executeQuery().use { rows -> formatRows(rows, page, check.sql) }
        }
      }
      ToolOutput(ContentWrapper.wrap(result, "rows"), "Read rows")
    } catch (e: CancellationException) {
      // Cancellation is rethrown so the coroutine stops instead of reporting "Not run".
      throw e
    } catch (e: QueryException) {
      notRun(e.message)
    } catch (e: SQLException) {
      // Only the first line of the database's message is passed on.
      notRun(e.message?.lineSequence()?.firstOrNull()?.trim().orEmpty().ifEmpty { "The database refused it." })
    }
  }

  private fun formatRows(resultSet: ResultSet, page: Int, sql: String): String {
    val columnCount = resultSet.metaData.columnCount
    val columns = (1..columnCount).map { resultSet.metaData.getColumnLabel(it) }
    // Zero-based offset of the page's first row: page 3 gives 100, so rows 101 to 150.
    val from = (page - 1) * PAGE_SIZE

    var total = 0
    val kept = mutableListOf<List<String>>()
    // Rows are counted up to MAX_ROWS_COUNTED; only the requested page is kept.
    while (total < MAX_ROWS_COUNTED && resultSet.next()) {
      // Rows before the page are still walked and counted so the total stays right. When values
      // are hidden, nothing is kept.
      if (showValues && total >= from && kept.size < PAGE_SIZE) {
        kept += (1..columnCount).map { formatCell(resultSet, it) }
      }
      total += 1
    }
    // The extra next() runs only when the cap was reached, so it tells "exactly 100,000" apart
    // from "more than that" without reading further.
    val open = total == MAX_ROWS_COUNTED && resultSet.next()
    val shown = if (open) "at least $total" else "$total"

    rowsKept?.record(
      RowsKept.Read(
        sql,
        columns,
        if (showValues) kept.toList() else emptyList(),
        total,
        open,
        System.currentTimeMillis(),
      ),
    )

    return buildString {
      append("$shown rows. Columns: ${columns.joinToString(" | ")}").append('\n')
      if (showValues) {
        // For example, with 60 rows, page 3 starts at offset 100 and keeps nothing.
        if (kept.isEmpty() && total > 0) appendLine("Page $page is past the last row.")
        for (row in kept) appendLine(row.joinToString(" | "))
        // The total may be capped, so this hint can appear on the last counted page even when more
        // rows exist.
        if (from + kept.size < total) {
          val shownTo = from + kept.size
          appendLine("[Rows ${from + 1} to $shownTo are shown; ask for page ${page + 1}.]")
        }
      }
    }.trimEnd()
  }

  private fun formatCell(resultSet: ResultSet, column: Int): String {
    // A SQL NULL is caught here, before getString is called on it. Binary values are shown only by
    // their size.
    val value = resultSet.getObject(column) ?: return "NULL"
    return when (value) {
      is ByteArray -> "<${value.size} bytes>"
      else -> {
        val text = resultSet.getString(column)
        if (text.length > MAX_CELL_LENGTH) "<text of ${text.length} characters>" else text
      }
    }
  }

  private fun notRun(text: String) =
    ToolOutput(text, "Not run", hint = "Only a single SELECT on the connected database is run.")

  companion object {
    private const val PAGE_SIZE = 50
    private const val MAX_ROWS_COUNTED = 100_000
    private const val MAX_CELL_LENGTH = 200
    // Seconds before a query is cancelled.
    private const val QUERY_TIMEOUT_SECONDS = 15
  }
}
