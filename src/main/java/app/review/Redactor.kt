package app.review

import java.net.URI
import java.net.URISyntaxException
import java.net.URLDecoder

import tools.jackson.databind.JsonNode
import tools.jackson.databind.node.ArrayNode
import tools.jackson.databind.node.ObjectNode

/**
 * Redacts sensitive values in names, URLs, free text and JSON trees.
 */
object Redactor {
    private val bearerTokenPattern = Regex("(?i)\\b(Bearer\\s+)([^\\s,\"'&;<>]+)")
    /**
     * Group 1 is an optional opening quote and \1 requires the same closing quote on the key. A
     * redacted value loses its quotes too: "password": "abc" becomes "password": [left out].
     */
    private val keyValuePattern = Regex(
        "([\"']?)\\b([A-Za-z0-9_%.-]{1,100})\\1(\\s{0,4}[:=]\\s{0,4})" +
            "(\"[^\"]*\"|'[^']*'|[^\\s,&;<>]+)"
    )

    /** Exact header names. */
    private val sensitiveHeaders = setOf(
        "cookie",
        "set-cookie",
        "authorization",
        "proxy-authorization",
        "www-authenticate",
        "proxy-authenticate",
    )

    /** Words that mark a header name as sensitive wherever they appear in it. */
    private val sensitiveFragments = listOf(
        "token",
        "secret",
        "session",
        "auth",
        "api-key",
        "apikey",
        "csrf",
        "xsrf",
        "password",
    )

    /** Exact key names. */
    private val sensitiveKeys = setOf("code", "key", "sig", "state", "otp", "pin", "nonce", "pass")

    /** Key names containing one of these words are treated as secrets. */
    private val sensitiveKeyFragments = listOf(
        "token",
        "secret",
        "password",
        "passwd",
        "apikey",
        "privatekey",
        "session",
        "credential",
        "signature",
        "authoriz",
        "bearer",
        "jwt",
        "cookie",
        "csrf",
        "xsrf",
    )

    fun isSensitiveName(name: String): Boolean {
        val lower = name.lowercase()
        if (lower in sensitiveHeaders) return true
        return sensitiveFragments.any(lower::contains)
    }

    fun isSensitiveKey(key: String): Boolean {
        // Sensitivity is decided on the URL-decoded form without '-' and '_';
        // callers that write the key back out use the original string.
        val decoded = safeUrlDecode(key).lowercase().replace("-", "").replace("_", "")
        // Exact names avoid substring hits such as "key" in "monkey". Example: "X-Api-Key" becomes
        // "xapikey", which contains "apikey".
        return decoded in sensitiveKeys || sensitiveKeyFragments.any(decoded::contains)
    }

    /**
     * Removes user info from a URL, redacts sensitive query parameters and
     * drops a fragment that carries key=value pairs. Plain fragments are kept.
     */
    fun sanitizeUrl(url: String): String {
        // Plain words that don't look like URLs return unchanged, which lets sanitizeLine pass
        // every word through here.
        if (!looksLikeUrl(url)) return url
        val uri = try {
            URI(url)
        } catch (e: URISyntaxException) {
            return url // not a parsable URI; returned unchanged
        }
        val safeQuery = uri.rawQuery?.let(::sanitizeQueryParams)
        // A fragment containing '=' is dropped whole, not redacted per key.
        val safeFragment = uri.rawFragment?.let { fragment ->
            fragment.takeIf { '=' !in it }
        }
        return buildString {
            // Built from the raw parts so percent-escapes in path and query stay as they were.
            uri.scheme?.let { append(it).append(':') }
            // Keep only what follows the last '@', dropping any user info.
            uri.rawAuthority?.let { append("//").append(it.substringAfterLast('@')) }
            append(uri.rawPath ?: "")
            safeQuery?.let { append('?').append(it) }
            safeFragment?.let { append('#').append(it) }
        }
    }

    /** Redacts sensitive parameters in a standalone query string. */
    fun sanitizeQuery(query: String): String = sanitizeQueryParams(query.trim())

    /** Redacts bearer tokens and sensitive key=value pairs in free text, line
        by line, and sanitizes URL-like words separated by spaces. */
    fun sanitizeText(text: String): String =
        text.lines().joinToString("\n") { line -> sanitizeLine(line) }

    /** Walks a JSON tree in place and redacts:

    - the `"value"` of any object whose string `"name"` matches
      [isSensitiveKey] or [isSensitiveName]
    - any other object key whose name matches [isSensitiveKey]

    Remaining string values go through [sanitizeUrl]; nested nodes are walked. */
    fun sanitizeJson(node: JsonNode): JsonNode {
        when (node) {
            is ObjectNode -> {
                val nameEntry = node.get("name")?.takeIf { it.isString }?.asString()
                // Redact the sibling `value` when the entry's own name is sensitive.
                if (nameEntry != null && node.has("value") && (isSensitiveKey(nameEntry) || isSensitiveName(nameEntry))) {
                    node.put("value", "[left out]")
                }

                // Iterates over a copy of the names because put writes back into this object
                // during the loop.
                for (key in node.propertyNames().toList()) {
                    val child = node.get(key)
                    // "name" and "value" are exempt here because the name/value pair was already
                    // decided above.
                    if (key != "name" && key != "value" && isSensitiveKey(key)) {
                        node.put(key, "[left out]")
                        continue
                    }
                    when {
                        child.isString -> node.put(key, sanitizeUrl(child.asString()))
                        else -> sanitizeJson(child)
                    }
                }
            }
            is ArrayNode -> {
                for (index in 0 until node.size()) {
                    val element = node.get(index)
                    if (element.isString) {
                        // The element is replaced by a new string node rather than edited.
                        node.set(index, node.stringNode(sanitizeUrl(element.asString())))
                    } else {
                        sanitizeJson(element)
                    }
                }
            }
            else -> Unit
        }
        return node
    }

    private fun looksLikeUrl(value: String): Boolean =
        value.startsWith("http://") ||
            value.startsWith("https://") ||
            value.startsWith("/") ||
            value.startsWith("./") ||
            value.startsWith("../") ||
            value.startsWith("?") ||
            (value.startsWith("#") && value.contains('='))

    /** Redacts the values of sensitive parameters in an `&`-separated query. */
    private fun sanitizeQueryParams(query: String): String {
        return query
            .split('&')
            .joinToString("&") { param -> redactQueryParam(param) }
    }

    private fun safeUrlDecode(value: String): String =
        try {
            // A malformed escape such as "%zz" throws here, so the raw key is checked instead.
            URLDecoder.decode(value, Charsets.UTF_8)
        } catch (e: IllegalArgumentException) {
            value
        }

    private fun redactBearer(match: MatchResult): String =
        match.groupValues[1] + "[left out]"

    private fun redactKeyValue(match: MatchResult): String {
        val (quote, key, separator, value) = match.destructured
        // Non-sensitive values still pass through sanitizeUrl, so next=/cb?token=x has its inner
        // token redacted.
        val replacement = if (isSensitiveKey(key)) "[left out]" else sanitizeUrl(value)
        return quote + key + quote + separator + replacement
    }

    private fun sanitizeLine(line: String): String {
        // Bearer tokens go first so the later key=value pass and URL pass only ever see "[left
        // out]" in their place.
        val withBearer = bearerTokenPattern.replace(line, ::redactBearer)
        val withKeyValues = keyValuePattern.replace(withBearer, ::redactKeyValue)
        // Splits on single spaces only, so tab-separated URLs are not sanitized. The space inside a
        // "[left out]" written above is no split, so a URL's redacted value is not redacted again.
        return withKeyValues.split(Regex(" (?!out])")).joinToString(" ", transform = ::sanitizeUrl)
    }

    private fun redactQueryParam(param: String): String {
        val name = param.substringBefore('=')
        // The key keeps its encoded form. A parameter without '=' is returned unchanged even when
        // its name is sensitive.
        return if ('=' in param && isSensitiveKey(name)) "$name=[left out]" else param
    }

}
