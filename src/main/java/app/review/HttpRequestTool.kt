/*
 * Turns an agent's JSON arguments into one HTTP request and returns a text report of the answer
 * for the transcript. The URL is checked by UrlValidator first, and a rejected URL or a failed
 * send ends the call early with an error result and no exchange reported. A successful answer goes
 * to onExchange in raw form, while the text the agent reads names credential-bearing headers
 * without their values, screens the other headers and the body through Redactor, and is wrapped by
 * ContentWrapper.
 */
package app.review

import com.altatix.client.Json
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.core.JacksonException
import tools.jackson.databind.JsonNode
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * The tool the agent uses to send HTTP requests to the application under test on this machine.
 */
class HttpRequestTool(
    private val client: HttpClient,
    private val onExchange: (Exchange) -> Unit,
) : AgentTool {
    override val name = "send_request"

    override val title = "Sending a request"

    override val description =
        "Send an HTTP request to the app under test on this machine (localhost, 127.0.0.1 or ::1) and " +
            "read the answer: status, headers and body. Any other host is refused. Redirects are " +
            "not followed; the answer says where one points."

    override val schema =
        JsonObjectSchema.builder()
            .addStringProperty("method", "GET, POST, PUT, PATCH or DELETE. Default GET.")
            .addStringProperty("url", "The address, such as http://localhost:8080/api/cart.")
            .addStringProperty(
                "headers",
                """Optional. A JSON object of header names to values.""",
            )
            .addStringProperty("body", "Optional. The request body as text.")
            .required("url")
            .build()

    override suspend fun execute(args: JsonNode, context: ToolContext): ToolOutput {
        // A missing or blank method becomes GET, and any other value is only trimmed and
        // upper-cased, so " post " becomes "POST".
        val method = args.path("method").asString("GET").trim().uppercase().ifEmpty { "GET" }
        val raw = args.path("url").asString("").trim()
        val url =
            try {
                UrlValidator.validate(raw, allowed = emptySet(), null)
            } catch (e: InvalidUrlException) {
                return errorResult(e.message)
            }

        val headers =
            args.path("headers").let { node ->
                when {
                    // Headers may arrive as JSON text or as an object; text that does not parse
                    // yields no headers, and {"Accept":"text/plain"} yields the single pair Accept
                    // to text/plain.
                    node.isString -> runCatching { Json.mapper.readTree(node.asString()) }.getOrNull()
                    else -> node
                }?.properties()?.map { it.key to it.value.asString() } ?: emptyList()
            }
        // Only a string body is used; a body given as a number or an object is dropped.
        val argumentBody = args.path("body").let { if (it.isString) it.asString() else null }

        val request =
            HttpRequest(
                method = method,
                url = url,
                headers = headers,
                body = argumentBody?.toByteArray(),
                timeoutMillis = 30_000L,
                followRedirects = false,
                requestId = "test-agent-${UUID.randomUUID()}",
            )
        val response =
            try {
                client.send(request)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                return errorResult("No answer from $raw: ${e.message ?: e::class.simpleName}")
            }

        // The body is decoded as UTF-8 whatever charset the answer declares, and it may be only
        // the first part of the answer.
        val body = String(response.bytes(), Charsets.UTF_8)
        // Matches the header name case-insensitively and uses only the first match; with none, the
        // type is empty.
        val contentType = response.headers().firstOrNull { it.first.equals("Content-Type", true) }?.second.orEmpty()
        val formatted = formatBody(body, contentType)

        // The callback gets the unredacted headers and body and runs before the report is built;
        // it is skipped when no answer arrives.
        onExchange(
            Exchange(
                method = method,
                url = url.toString(),
                requestHeaders = headers,
                requestBody = argumentBody,
                status = response.status(),
                responseHeaders = response.headers(),
                responseBody = body,
                complete = response.isComplete,
                durationMillis = response.durationMillis(),
            ),
        )

        val text = buildString {
            append("$method $url -> ${response.status()} in ${response.durationMillis()} ms").append('\n')
            // Headers that can carry a credential are named, but their values are never shown.
            val (sensitive, ordinary) = response.headers().partition { Redactor.isSensitiveName(it.first) }
            for ((headerName, headerValue) in ordinary) {
                // Every other header value is screened before it is shown.
                val shown = Redactor.sanitizeUrl(headerValue)
                append("$headerName: $shown").append('\n')
            }
            if (sensitive.isNotEmpty()) {
                // distinct lists a repeated header, such as several Set-Cookie lines, only once.
                val names = sensitive.map { it.first }.distinct().joinToString()
                append("[Left out: $names, which can carry a credential.]").append('\n')
            }
            append('\n')
            append(formatted)
            // For example, a 500000-byte answer of which 65536 bytes were read is reported with
            // both numbers.
            if (!response.isComplete) {
                append("\n[The answer is ${response.totalSize()} bytes; the first ${response.bytes().size} are shown.]")
            }
        }

        // Marks the answer as content from the application under test.
        val wrapped = ContentWrapper.wrap(text, "response")
        // The preview carries only the path, so a query string is left out of it, and an empty
        // path shows as "/".
        val shortTarget = url.path.ifEmpty { "/" }
        return ToolOutput(text = wrapped, preview = "$method $shortTarget -> ${response.status()}")
    }

    /**
     * Keeps a JSON answer as JSON, so lists and nesting are still visible, and removes the values
     * that should not be in a transcript. Form data is screened as a query string, anything else
     * as plain text.
     */
    private fun formatBody(body: String, contentType: String): String {
        // Parameters are dropped, so "application/json; charset=utf-8" becomes "application/json".
        val type = contentType.substringBefore(';').trim().lowercase()
        val looksJson =
            type == "application/json" || type.endsWith("+json") ||
                (type.isEmpty() && (body.trimStart().startsWith("{") || body.trimStart().startsWith("[")))
        return when {
            looksJson ->
                try {
                    val tree = Json.mapper.readTree(body)
                    Json.mapper.writeValueAsString(Redactor.sanitizeJson(tree))
                } catch (e: JacksonException) {
                    // Unparseable JSON cannot be scrubbed field by field, so it is withheld
                    // rather than shown whole.
                    "[The answer says it is JSON but could not be read whole (${body.length} characters), " +
                        "so it is not shown: it may hold credentials.]"
                }
            // Form data is screened with the query-string rules, not as plain text.
            type == "application/x-www-form-urlencoded" -> Redactor.sanitizeQuery(body)
            else -> Redactor.sanitizeText(body)
        }
    }

    /**
     * Both early failures share this result and its hint about which hosts can be reached.
     */
    private fun errorResult(message: String): ToolOutput =
        ToolOutput(message, "Not sent", hint = "Only this machine can be reached: use localhost, 127.0.0.1 or ::1.")

    /**
     * One request the tool sent and the answer it got.
     */
    class Exchange(
        val method: String,
        val url: String,
        @Suppress("unused") private val requestHeaders: List<Pair<String, String>>,
        @Suppress("unused") private val requestBody: String?,
        val status: Int,
        @Suppress("unused") private val responseHeaders: List<Pair<String, String>>,
        @Suppress("unused") private val responseBody: String,
        @Suppress("unused") private val complete: Boolean,
        @Suppress("unused") private val durationMillis: Long,
    )
}
