/*
 * Checks that UrlValidator and HttpRequestTool only let requests reach this machine, and that the
 * served send_request tool keeps credentials out of its answer. The first test calls the validator
 * and the tool directly. The second starts a loopback HttpServer and a ReviewApp, and calls the
 * tool through postTool.
 */
package app.review

import com.altatix.client.Json
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Path

class HttpRequestToolTest {
    @Test
    fun `refuses a url to another host without sending`() = runBlocking {
        for (url in listOf("", "ftp://localhost/a", "http://localhost.example.com/", "http://127.0.0.2/", "http://[::2]/")) {
            assertThrows(InvalidUrlException::class.java, { UrlValidator.validate(url, emptySet(), null) }, url)
        }
        // The scheme is matched case-insensitively. The host may come back in brackets, so they
        // are removed before comparing.
        assertEquals("::1", UrlValidator.validate("HTTP://[::1]:8080/a", emptySet(), null).host.removeSurrounding("[", "]"))
        // With a port set of {8080}, port 22 is refused even on localhost.
        assertThrows(InvalidUrlException::class.java) { UrlValidator.validate("http://localhost:22/", emptySet(), setOf(8080)) }
        // The send callback fails the test if it is ever called, so a refused URL must never be
        // sent.
        val tool = HttpRequestTool(HttpClient()) { fail("sent: ${it.url}") }
        val out = tool.execute(Json.mapper.readTree("""{"url":"http://example.com/api"}"""), ToolContext())
        assertEquals("Not sent", out.preview)
        assertTrue("is not on this machine" in out.text, out.text)
    }

    @Test
    fun `the start's send_request reaches this machine and leaves credentials out of the answer`(@TempDir dir: Path) {
        // Port 0 lets the system pick a free loopback port.
        val target = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        target.createContext("/me") { exchange ->
            exchange.use {
                // The body carries a password field, and a URL with user info and a token query,
                // all of which must be hidden.
                val body = """{"name":"Ann","password":"hunter2","next":"http://u:pw@localhost/a?token=t0k"}""".toByteArray()
                it.responseHeaders.add("Set-Cookie", "sid=s3cr3t")
                it.responseHeaders.add("Content-Type", "application/json")
                it.sendResponseHeaders(201, body.size.toLong())
                it.responseBody.write(body)
            }
        }
        target.start()
        // Port 0 again lets the system choose; the test reads the real port back from app.address.
        val app = serve(ReviewApp(dir, dir, emptyMap()), 0)
        try {
            val url = "http://localhost:${target.address.port}/me"
            // The method " post " is trimmed and upper-cased to POST.
            val out = postTool(app.address.port, "send_request", Json.write(mapOf("url" to url, "method" to " post ")))
            val text = out["text"].asString()
            // The preview shows only the path, while the text shows the full URL.
            assertEquals("POST /me -> 201", out["preview"].asString())
            assertTrue("POST $url -> 201" in text && "\"name\":\"Ann\"" in text && "which can carry a credential" in text, text)
            // None of the password, the cookie value, the URL user info or the token may appear.
            for (secret in listOf("hunter2", "s3cr3t", "pw@", "t0k")) assertFalse(secret in text, secret)
        } finally {
            app.stop(0)
            target.stop(0)
        }
    }
}
