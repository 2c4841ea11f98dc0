package app.review

import com.altatix.bugreview.test.ios.IosRunState
import com.altatix.client.Json
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.lang.reflect.Proxy
import java.nio.file.Path

class IosLogsToolTest {
    @Test
    fun `a missing device is refused before any logs are fetched`() = runBlocking {
        val provider = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IosEnvironmentProvider::class.java)) { _, m, _ ->
            fail("provider called: ${m.name}")
        } as IosEnvironmentProvider
        val tool = IosLogsTool(provider, IosRunState(provider, Path.of("shots")), { 0L })
        assertEquals("Invalid device", tool.execute(Json.mapper.readTree("""{"device":"  "}"""), ToolContext()).preview)
    }
}
