package app.review

import com.altatix.client.Json
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tools.jackson.module.kotlin.readValue
import java.nio.file.Files
import java.nio.file.Path
import java.sql.Connection
import java.sql.DriverManager

/**
 * Finds the database connections the person connected, by name, and opens them with their JDBC
 * driver.
 */
class ConnectionResolver(private val connections: Map<String, SqlConnection>) {

    /** A connection [resolve] found: its [name] and how to reach it. */
    class Resolved(val name: String, val sql: SqlConnection)

    /** The connection named [name]; a name that is not connected is a [QueryException]. */
    fun resolve(name: String): Resolved {
        val sql = connections[name] ?: throw QueryException("No database connection named '$name' is connected.")
        return Resolved(name, sql)
    }

    /** Opens [resolved], runs [block] on it and closes it again. */
    suspend fun <T> withConnection(resolved: Resolved, block: (Connection) -> T): T =
        withContext(Dispatchers.IO) {
            DriverManager.getConnection(resolved.sql.url, resolved.sql.user, resolved.sql.password).use(block)
        }

    companion object {
        /** The connections of [file], a JSON object of names to [SqlConnection]s; none when it is missing. */
        fun read(file: Path): ConnectionResolver =
            ConnectionResolver(if (Files.isRegularFile(file)) Json.mapper.readValue(file.toFile()) else emptyMap())
    }
}

/**
 * One database the person connected: its JDBC [url] and login, and whether the agent may see its
 * values ([showValues]). [bigqueryConfig] is set for a BigQuery connection, whose statements are
 * read by BigQuery's rules.
 */
data class SqlConnection(
    val url: String,
    val user: String? = null,
    val password: String? = null,
    val bigqueryConfig: String? = null,
    val showValues: Boolean = false,
)
