/*
 * Rebuilds a trace archive as a zip that keeps only cleaned entries, and separately lists the
 * recorded requests of an archive. sanitize first scans every ".network" entry to learn which body
 * hashes belong to static responses and which belong to other bodies. It then writes a new
 * archive: ".network" and ".trace" lines are parsed as JSON, cleaned by a kind-specific step,
 * passed through Redactor and written back; "resources/" files are kept by those hash sets;
 * ".stacks" files are copied unchanged; anything else is dropped. The only shared state is three
 * fixed sets of names.
 */
package com.altatix.bugreview.test

import app.review.Redactor
import com.altatix.client.Json
import tools.jackson.core.JacksonException
import tools.jackson.databind.node.ArrayNode
import tools.jackson.databind.node.ObjectNode
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * Strips typed text, cookies, credentials and non-static bodies out of a
 * trace archive.
 */
object TraceSanitizer {

    /** The HTTP parts of one recorded request. */
    data class Request(val method: String, val url: String, val status: Int)

    /** Reads the recorded (method, url, status) of each network event in a trace archive. */
    fun parseRequests(bytes: ByteArray): List<Request> {
        /**
         * An IOException anywhere in the archive drops every line read so far, so callers get
         * either all network lines or an empty list.
         */
        val networkLines = try {
            // nextEntry returns null after the last entry, which ends the sequence; readAllBytes
            // reads only up to the end of the current entry.
            ZipInputStream(ByteArrayInputStream(bytes)).use { zis ->
                generateSequence { zis.nextEntry }
                    .filter { it.name.endsWith(".network") }
                    .flatMap { zis.readAllBytes().toString(Charsets.UTF_8).lines().asSequence() }
                    .toList()
            }
        } catch (_: IOException) {
            return emptyList()
        }
        return networkLines
            .mapNotNull { line -> parseJsonObject(line) }
            .mapNotNull { event ->
                val snapshot = event.path("snapshot")
                // Events with no URL or an empty URL are skipped; a missing method defaults to GET
                // and a missing status to 0.
                val url = snapshot.path("request").path("url").asString("").ifEmpty { return@mapNotNull null }
                Request(
                    method = snapshot.path("request").path("method").asString("GET"),
                    url = url,
                    status = snapshot.path("response").path("status").asInt(0),
                )
            }
    }

    /**
     * Returns the bytes of a new zip. Network entries are read twice, once for the hash scan and
     * once for rewriting, and directories are never copied.
     */
    fun sanitize(path: Path): ByteArray {
        ZipFile(path.toFile()).use { zip ->
            val entries = zip.entries().toList()
            val networkEvents = entries
                .filter { it.name.endsWith(".network") }
                .flatMap { entry ->
                    zip.getInputStream(entry).bufferedReader().readLines()
                        .mapNotNull { parseJsonObject(it) }
                }
            // Both sets come from the unsanitized events, because sanitizeSnapshot later removes
            // "_sha1" from non-static bodies.
            val staticResources = staticResourceHashes(networkEvents)
            val referencedHashes = referencedResourceHashes(networkEvents)

            val out = ByteArrayOutputStream()
            ZipOutputStream(out).use { zos ->
                for (entry in entries) {
                    if (entry.isDirectory) continue
                    val keep: ByteArray? = when {
                        entry.name.endsWith(".network") ->
                            sanitizeEntry(zip, entry) { sanitizeSnapshot(it) }
                        entry.name.endsWith(".trace") ->
                            sanitizeEntry(zip, entry) { sanitizeEvent(it) }
                        // For "resources/ab.PNG", hash is "ab.PNG" and extension is "png"; a name
                        // with no dot uses the whole lowercased name as its extension.
                        entry.name.startsWith("resources/") -> {
                            val hash = entry.name.removePrefix("resources/")
                            val extension = hash.substringAfterLast('.').lowercase()
                            val isImage = extension in imageExtensions
                            // Static resources stay; other images stay only when
                            // no recorded body refers to them.
                            if (hash in staticResources || (isImage && hash !in referencedHashes)) {
                                zip.getInputStream(entry).readAllBytes()
                            } else {
                                null
                            }
                        }
                        // Stack files are copied byte for byte, without JSON parsing or redaction.
                        entry.name.endsWith(".stacks") ->
                            zip.getInputStream(entry).readAllBytes()
                        else -> null
                    }
                    keep?.let {
                        // Setting time to 0 keeps the original modification times out of the
                        // output entries.
                        val kept = ZipEntry(entry.name).apply { time = 0 }
                        zos.putNextEntry(kept)
                        zos.write(it)
                        zos.closeEntry()
                    }
                }
            }
            // The use block has already closed zos at this point, which finishes the archive
            // before its bytes are taken.
            return out.toByteArray()
        }
    }

    /**
     * Returns null for blank lines, malformed JSON and JSON that is not an object, such as an
     * array or a number.
     */
    private fun parseJsonObject(json: String): ObjectNode? {
        if (json.isBlank()) return null
        return try {
            Json.mapper.readTree(json) as? ObjectNode
        } catch (_: JacksonException) {
            null
        }
    }

    /**
     * Each parsable line becomes one output line and unparsable lines are dropped; lines are
     * joined with "\n" and get no trailing newline.
     */
    private fun sanitizeEntry(
        zip: ZipFile,
        entry: ZipEntry,
        sanitize: (ObjectNode) -> Unit,
    ): ByteArray =
        zip.getInputStream(entry)
            .bufferedReader()
            .readLines()
            .mapNotNull { parseJsonObject(it) }
            .joinToString("\n") { event -> applyAndSerialize(sanitize, event) }
            .toByteArray(Charsets.UTF_8)

    /** Hashes of static responses worth keeping in `resources/`. */
    private fun staticResourceHashes(events: List<ObjectNode>): Set<String> =
        events.mapNotNull { event ->
            val content = event.path("snapshot").path("response").path("content")
            // An event whose body has no "_sha1" adds nothing; a body with a static type such as
            // "text/css; charset=utf-8" adds its hash.
            val hash = content.path("_sha1").asString("").ifEmpty { return@mapNotNull null }
            hash.takeIf { isStaticMimeType(content.path("mimeType").asString("")) }
        }.toSet()

    /** Hashes of response and request bodies that are not static content. */
    private fun referencedResourceHashes(events: List<ObjectNode>): Set<String> =
        events.flatMap { event ->
            val snapshot = event.path("snapshot")
            // Takes both the request body and the response body hash of each event. Static hashes
            // are subtracted afterwards, so a hash that is also a static response never counts as
            // referenced.
            listOf(
                snapshot.path("request").path("postData").path("_sha1").asString(""),
                snapshot.path("response").path("content").path("_sha1").asString(""),
            )
        }.filter { it.isNotEmpty() }.toSet() - staticResourceHashes(events)

    /**
     * Compared against the lowercased extension, so upper-case file names match too.
     */
    private val imageExtensions = setOf("png", "jpg", "jpeg", "webp")

    private fun isStaticMimeType(mimeType: String): Boolean {
        // "Application/JavaScript; charset=UTF-8" becomes "application/javascript", which contains
        // "javascript" and so counts as static.
        val mime = mimeType.substringBefore(';').trim().lowercase()
        return mime.startsWith("image/") ||
            mime.startsWith("font/") ||
            mime == "text/css" ||
            mime.contains("javascript")
    }

    /** Strips cookies, request bodies, sensitive headers and non-static response bodies from a network snapshot. */
    private fun sanitizeSnapshot(event: ObjectNode) {
        // Events without a snapshot object skip this step but still pass through Redactor in
        // applyAndSerialize.
        val snapshot = event.get("snapshot") as? ObjectNode ?: return
        (snapshot.get("request") as? ObjectNode)?.let { request ->
            request.remove("cookies")
            // Request bodies are never kept.
            request.remove("postData")
            stripSensitiveHeaders(request)
        }
        (snapshot.get("response") as? ObjectNode)?.let { response ->
            response.remove("cookies")
            stripSensitiveHeaders(response)
            // Only bodies of static content stay.
            val content = response.get("content") as? ObjectNode ?: return@let
            // Removing "_sha1" as well as "text" drops the body's link to its resource file along
            // with the inline text.
            val isStatic = isStaticMimeType(content.path("mimeType").asString(""))
            if (!isStatic) {
                content.remove("_sha1")
                content.remove("text")
            }
        }
    }

    /** Drops request/response headers with sensitive names. */
    private fun stripSensitiveHeaders(message: ObjectNode) {
        // Headers that are missing or not an array are left as they are.
        val headers = message.get("headers") as? ArrayNode ?: return
        val kept = headers.filterNot { header ->
            Redactor.isSensitiveName(header.path("name").asString(""))
        }
        // putArray replaces the old "headers" field with a new array that holds only the kept
        // entries, in their original order.
        message.putArray("headers").addAll(kept)
    }

    /** Actions whose params can hold typed input. */
    private val inputActions = setOf("fill", "type", "pressSequentially", "setInputFiles")

    /**
     * Any of these keys that is present is overwritten with the same placeholder string, whatever
     * its original type.
     */
    private val sensitiveKeys = listOf("text", "files", "payloads", "value")

    private fun sanitizeEvent(event: ObjectNode) {
        // Events of any other type are changed only by the Redactor pass that follows.
        when (event.path("type").asString("")) {
            // Replace typed values of input actions.
            "before" -> if (event.path("method").asString("") in inputActions) {
                (event.get("params") as? ObjectNode)?.let { params ->
                    for (key in sensitiveKeys) {
                        if (params.has(key)) params.put(key, "[typed text left out]")
                    }
                }
            }
            // Results carrying storage state (cookies, origins) are dropped whole.
            "after" -> (event.get("result") as? ObjectNode)?.let { result ->
                if (result.has("cookies") || result.has("origins")) event.remove("result")
            }
            "context-options" -> (event.get("options") as? ObjectNode)?.let { options ->
                options.remove("storageState")
                // The property names are copied into a list before any removal, so headers is
                // never modified while its names are being iterated.
                options.remove("httpCredentials")
                // Drop extra headers with sensitive names.
                (options.get("extraHTTPHeaders") as? ObjectNode)?.let { headers ->
                    headers.propertyNames().toList()
                        .filter { Redactor.isSensitiveName(it) }
                        .forEach(headers::remove)
                }
            }
        }
    }

    /**
     * Runs the kind-specific step before the general Redactor pass, so that fields removed by the
     * first step are never reached by the second.
     */
    private fun applyAndSerialize(
        sanitize: (ObjectNode) -> Unit,
        event: ObjectNode,
    ): String {
        sanitize(event)
        // Redact sensitive values across the whole event before serializing.
        Redactor.sanitizeJson(event)
        return Json.mapper.writeValueAsString(event)
    }
}
