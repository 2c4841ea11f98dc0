/*
 * Tests TraceSanitizer: sanitize rewrites a trace archive so the actions and static resources
 * remain while typed text, credentials, cookies, secret headers and query values, and private
 * request and response bodies are removed; parseRequests reads each request's method, URL and
 * status from the network log.
 */
package com.altatix.bugreview.test

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.nio.file.*
import java.util.zip.*

class TraceSanitizerTest {
    @TempDir
    lateinit var dir: Path

    private fun zip(vararg entries: Pair<String, String>) = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z -> entries.forEach { (n, t) -> z.putNextEntry(ZipEntry(n)); z.write(t.toByteArray()); z.closeEntry() } }
    }.toByteArray()

    private fun unzip(bytes: ByteArray) = ZipInputStream(bytes.inputStream()).use { z ->
        generateSequence { z.nextEntry }.associate { it.name to z.readAllBytes().decodeToString() }
    }

    // Two snapshots, a POST carrying URL credentials, a cookie, post data and a JSON body, and an
    // image fetch, then a line that is not JSON.
    private val network = """
        {"snapshot":{"request":{"method":"POST","url":"https://u:pw@app.test/login?next=/home&token=t1","cookies":[{"name":"sid"}],"headers":[{"name":"Cookie","value":"sid=1"},{"name":"Accept","value":"*/*"}],"postData":{"_sha1":"post.png"}},"response":{"status":200,"content":{"mimeType":"application/json","_sha1":"body.json","text":"{}"}}}}
        {"snapshot":{"request":{"url":"https://app.test/logo.png"},"response":{"status":304,"content":{"mimeType":"image/png; q=1","_sha1":"logo.png"}}}}
        not json
    """.trimIndent()

    @Test
    fun `a trace keeps its steps and static files but loses typed text, secrets and private bodies`() {
        val trace = """
            {"type":"context-options","options":{"storageState":{},"httpCredentials":{},"extraHTTPHeaders":{"X-Api-Key":"k","X-Trace":"1"}}}
            {"type":"before","method":"fill","params":{"selector":"#pw","value":"hunter2"}}
            {"type":"after","result":{"cookies":[],"origins":[]}}
        """.trimIndent()
        val file = Files.write(dir.resolve("t.zip"), zip(
            "0.trace" to trace, "0.network" to network, "0.stacks" to "S", "other.txt" to "O",
            "resources/logo.png" to "L", "resources/body.json" to "B", "resources/post.png" to "P",
            "resources/free.png" to "F", "resources/notes.txt" to "N",
        ))
        val out = unzip(TraceSanitizer.sanitize(file))
        // other.txt and notes.txt go; body.json and post.png go because the POST's body and post
        // data name them, while logo.png, named by the image response, and the unnamed free.png
        // stay.
        assertEquals(setOf("0.trace", "0.network", "0.stacks", "resources/logo.png", "resources/free.png"), out.keys)
        // storageState, httpCredentials and the X-Api-Key header are removed, the fill value is
        // masked, and the cookies and origins result goes with its whole key.
        assertEquals(
            """
            {"type":"context-options","options":{"extraHTTPHeaders":{"X-Trace":"1"}}}
            {"type":"before","method":"fill","params":{"selector":"#pw","value":"[typed text left out]"}}
            {"type":"after"}
            """.trimIndent(),
            out["0.trace"],
        )
        // The URL loses its user info and the token value but keeps next; cookies, the Cookie
        // header and post data go, the JSON content loses its _sha1 and text, the image keeps its
        // _sha1, and the unparsable line is dropped.
        assertEquals(
            """
            {"snapshot":{"request":{"method":"POST","url":"https://app.test/login?next=/home&token=[left out]","headers":[{"name":"Accept","value":"*/*"}]},"response":{"status":200,"content":{"mimeType":"application/json"}}}}
            {"snapshot":{"request":{"url":"https://app.test/logo.png"},"response":{"status":304,"content":{"mimeType":"image/png; q=1","_sha1":"logo.png"}}}}
            """.trimIndent(),
            out["0.network"],
        )
    }

    @Test
    fun `requests are read from the network log, and an unreadable archive gives none`() {
        assertEquals(
            listOf(
                TraceSanitizer.Request("POST", "https://u:pw@app.test/login?next=/home&token=t1", 200),
                TraceSanitizer.Request("GET", "https://app.test/logo.png", 304),
            ),
            TraceSanitizer.parseRequests(zip("a.trace" to "{}", "a.network" to network)),
        )
        // Cutting the archive to 60 bytes makes it unreadable, and the result is an empty list
        // rather than an exception.
        assertEquals(emptyList<TraceSanitizer.Request>(), TraceSanitizer.parseRequests(zip("a.network" to network).copyOf(60)))
    }
}
