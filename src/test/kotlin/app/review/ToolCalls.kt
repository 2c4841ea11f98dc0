package app.review

import com.altatix.client.Json
import java.net.HttpURLConnection
import java.net.URI

/** Posts [body] to the tool [tool] of the program started on [port]; the JSON it answers. */
internal fun postTool(port: Int, tool: String, body: String) =
    (URI("http://127.0.0.1:$port/api/bugreview/tools/$tool").toURL().openConnection() as HttpURLConnection).run {
        doOutput = true
        outputStream.use { it.write(body.toByteArray()) }
        Json.mapper.readTree(inputStream)
    }
