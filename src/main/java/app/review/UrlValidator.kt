package app.review

import java.net.URI
import java.net.URISyntaxException

/**
 * Checks the addresses the test agent sends to: http or https, to this machine only (localhost,
 * 127.0.0.1 or ::1) or to a host in `allowed`.
 */
object UrlValidator {
    private val loopbackHosts = setOf("localhost", "127.0.0.1", "::1")

    /**
     * The address [url] names, or an [InvalidUrlException] saying why it may not be used. When
     * [allowedPorts] is given, only those ports are accepted.
     */
    fun validate(url: String, allowed: Set<String>, allowedPorts: Set<Int>?): URI {
        if (url.isBlank()) throw InvalidUrlException("No url given: name an address such as http://localhost:8080/.")
        val uri =
            try {
                URI(url)
            } catch (e: URISyntaxException) {
                throw InvalidUrlException("'$url' is not an address: ${e.reason}.")
            }
        val scheme = uri.scheme?.lowercase()
        if (scheme != "http" && scheme != "https") {
            throw InvalidUrlException("'$url' is not an http or https address.")
        }
        // An IPv6 host comes back in brackets, "[::1]".
        val host = uri.host?.lowercase()?.removeSurrounding("[", "]")
        if (host == null || (host !in loopbackHosts && host !in allowed.map { it.lowercase() })) {
            throw InvalidUrlException("'$url' is not on this machine: only localhost, 127.0.0.1 and ::1 can be reached.")
        }
        val port = if (uri.port != -1) uri.port else if (scheme == "https") 443 else 80
        if (allowedPorts != null && port !in allowedPorts) {
            throw InvalidUrlException("Port $port is not open to the agent; use ${allowedPorts.sorted().joinToString()}.")
        }
        return uri
    }
}
