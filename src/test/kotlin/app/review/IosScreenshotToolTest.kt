/*
 * Checks that IosScreenshotTool refuses a request without a device before capturing anything.
 */
package app.review

import com.altatix.bugreview.test.ios.IosRunState
import com.altatix.client.Json
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.lang.reflect.Proxy
import java.nio.file.Path

class IosScreenshotToolTest {
    @Test
    fun `a missing device is refused before any capture`() = runBlocking {
        // Any call to this provider fails the test.
        val provider = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IosEnvironmentProvider::class.java)) { _, m, _ ->
            fail("provider called: ${m.name}")
        } as IosEnvironmentProvider
        val tool = IosScreenshotTool(provider, IosRunState(provider, Path.of("shots")), { Path.of("shots") }, { "step" })
        // A label alone is not enough; the device is checked first.
        assertEquals("Invalid device", tool.execute(Json.mapper.readTree("""{"label":"home"}"""), ToolContext()).preview)
    }
}
