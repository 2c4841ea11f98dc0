package app.review

import com.altatix.client.Json
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class ReadRowsToolTest {
    // No driver serves this url, so a statement that got as far as running would fail otherwise.
    private val connector = ConnectionResolver(mapOf("db" to SqlConnection("jdbc:none:db")))

    private fun read(connection: String, sql: String) = runBlocking {
        ReadRowsTool(connector, connection, true, null)
            .execute(Json.mapper.readTree(Json.write(mapOf("sql" to sql))), ToolContext())
    }

    @Test
    fun `refuses a write without running it, and names an unknown connection`() {
        val update = read("db", "UPDATE users SET admin = true")
        assertEquals("UPDATE changes data or schema. This tool only reads." to "Not run", update.text to update.preview)
        val unknown = read("other", "SELECT 1")
        assertEquals("No database connection named 'other' is connected." to "Not run", unknown.text to unknown.preview)
    }
}
