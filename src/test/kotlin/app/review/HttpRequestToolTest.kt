package app.review

import com.altatix.client.Json
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class HttpRequestToolTest {
    @Test
    fun `refuses a url to another host without sending`() = runBlocking {
        val tool = HttpRequestTool(HttpClient()) { fail("sent: ${it.url}") }
        val out = tool.execute(Json.mapper.readTree("""{"url":"http://example.com/api"}"""), ToolContext())
        assertEquals("Not sent", out.preview)
        assertTrue("is not on this machine" in out.text, out.text)
    }
}
