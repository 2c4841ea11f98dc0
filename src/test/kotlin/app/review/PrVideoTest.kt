/*
 * Runs ReviewApp over real HTTP, with a shell script as the agent command, and checks the PR video
 * flow for the HEAD~1..HEAD range. start writes the agent script, serves the app on a free port
 * and records the server so stop can shut it down after each test. call posts JSON to
 * /api/bugreview routes, with the range as the default body. settled polls video/status until the
 * job leaves running and postprocessing. The folder and data directories outlive each start, which
 * is how a second server sees the first one's results.
 */
package app.review

import com.altatix.client.Json
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.JsonNode
import java.awt.image.BufferedImage
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** Jobs 9 and 10 through the start: a range's PR video, its stored files, and the recordings cache. */
class PrVideoTest {
    /**
     * Passed to ReviewApp as the folder under review.
     */
    @TempDir
    lateinit var folder: Path

    /**
     * Passed to ReviewApp as its data directory; the agent script and the test GIF are written
     * here too.
     */
    @TempDir
    lateinit var data: Path

    /**
     * Every started server is kept here so the AfterEach stop also shuts down the second server of
     * the restart test.
     */
    private val servers = mutableListOf<com.sun.net.httpserver.HttpServer>()
    private val client = HttpClient.newHttpClient()
    private val range = """{"base":"HEAD~1","head":"HEAD"}"""

    @AfterEach
    fun stop() = servers.forEach { it.stop(0) }

    /** Starts the back end with an agent that runs [script] with the prompt's output folder as $dir. */
    private fun start(script: String): Int {
        val agent = data.resolve("agent.sh")
        // grep with no file reads stdin, so the agent takes the prompt there. $dir becomes the
        // directory of the first absolute path ending in /scene.html, which means the prompt must
        // name such a path for the script to find its output folder.
        Files.writeString(agent, "dir=\$(grep -o '/[^ `]*/scene.html' | head -1 | xargs dirname)\n$script\n")
        // Port 0 lets the system pick a free port; the real port is read back from the server's
        // address.
        val server = serve(ReviewApp(folder, data, mapOf("REVIEW_AGENT_COMMAND" to "sh $agent")), 0)
        servers += server
        return server.address.port
    }

    private fun get(port: Int, path: String): HttpResponse<ByteArray> =
        client.send(HttpRequest.newBuilder(URI("http://127.0.0.1:$port$path")).build(), HttpResponse.BodyHandlers.ofByteArray())

    private fun call(port: Int, route: String, body: String = range): JsonNode {
        val request = HttpRequest.newBuilder(URI("http://127.0.0.1:$port/api/bugreview/$route"))
            .POST(HttpRequest.BodyPublishers.ofString(body)).build()
        return Json.mapper.readTree(client.send(request, HttpResponse.BodyHandlers.ofString()).body())
    }

    /**
     * Polls at most 100 times, 100 ms apart (about 10 seconds), before failing. Any other status
     * counts as settled, including failed, stopped and idle.
     */
    private fun settled(port: Int): JsonNode {
        repeat(100) {
            val status = call(port, "video/status")
            if (status["status"].asString() !in setOf("running", "postprocessing")) return status
            Thread.sleep(100)
        }
        error("The video did not settle.")
    }

    private fun generate(script: String): Pair<Int, JsonNode> {
        val port = start(script)
        call(port, "video/generate")
        return port to settled(port)
    }

    @Test
    fun `a range's video is generated, served, found again after a restart, and its cache cleared`() {
        val gif = data.resolve("made.gif")
        // ImageIO writes a real 4x4 GIF so the agent has a valid image to copy.
        ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "gif", gif.toFile())
        // A GIF of its own wins over a scene page.
        val (port, ready) = generate("cp $gif \"\$dir/pr-video.gif\"; echo '<title>x</title>' > \"\$dir/scene.html\"")
        // Because the GIF is used as it stands, no poster is made and the log holds only the start
        // and done entries.
        assertEquals("ready", ready["status"].asString())
        assertNull(ready["posterUrl"].asString(null))
        assertEquals(listOf("start", "done"), ready["logs"].toList().map { it["kind"].asString() })
        // The served bytes must equal the written GIF exactly and carry the GIF content type.
        val served = get(port, ready["imageUrl"].asString())
        assertEquals("image/gif", served.headers().firstValue("Content-Type").get())
        assertContentEquals(Files.readAllBytes(gif), served.body())
        // An id that names no stored recording gets 404 instead of a file.
        assertEquals(404, get(port, "/api/bugreview/trace/file?id=nope%2Fpr-video.gif").statusCode())

        // A second app on the same directories, with an agent that does nothing, still reports the
        // stored imageUrl, so the result is found on disk rather than made again.
        val again = start("")
        assertEquals(ready["imageUrl"].asString(), call(again, "video/status")["imageUrl"].asString())
        // The first cache listed holds the one recording; clearing review-recordings empties it,
        // and the status then drops back to idle.
        assertEquals(1, Json.mapper.readTree(get(again, "/api/bugreview/cache").body())[0]["entries"].asInt())
        call(again, "cache/clear", """{"name":"review-recordings"}""")
        assertEquals(0, Json.mapper.readTree(get(again, "/api/bugreview/cache").body())[0]["entries"].asInt())
        assertEquals("idle", call(again, "video/status")["status"].asString())
    }

    @Test
    fun `a scene page is rendered, nothing written fails, and a stopped generation says so`() {
        // With only a scene page written, the app renders a PNG poster from it.
        val (_, rendered) = generate("echo '<title>Scene</title>' > \"\$dir/scene.html\"")
        assertEquals("ready", rendered["status"].asString())
        assertEquals(true, rendered["posterUrl"].asString().endsWith("pr-video-poster.png"))

        // An agent that writes nothing ends as failed with a fixed, user-facing message.
        val (_, failed) = generate("true")
        assertEquals("failed", failed["status"].asString())
        assertEquals("Could not generate visual. Please try again.", failed["error"].asString())

        // exec sleep 30 keeps the agent running, so video/stop meets a live job and answers
        // stopped without waiting for it to settle.
        val slow = start("exec sleep 30")
        call(slow, "video/generate")
        assertEquals("stopped", call(slow, "video/stop")["status"].asString())
    }
}
