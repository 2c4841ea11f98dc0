package app.review

import com.altatix.bugreview.test.capture.VisualPair
import com.altatix.client.Json
import java.nio.file.Files

/**
 * Storage for visual pairs inside a review's recording cache: each folder
 * holds a pairs.json of its saved pairs.
 */
object VisualPairStore {

    /**
     * "Log In / Sign Up" gives "log-in-sign-up". Text with no letters or digits gives "screen".
     * Cutting to 40 may leave a trailing dash.
     */
    fun slugify(text: String): String = text
        .lowercase()
        .replace(Regex("[^a-z0-9]+"), "-")
        .trim('-')
        .take(40)
        .ifEmpty { "screen" }

    fun loadPairs(cache: ReviewRecordingCache, folder: String): List<VisualPair> {
        val file = cache.list(folder).firstOrNull { it.fileName.toString() == "pairs.json" }
            ?: return emptyList()
        // A pairs.json that fails to read or parse counts as empty, so the next savePair rewrites
        // it with only the new pair.
        return runCatching {
            val type = Json.mapper.typeFactory.constructCollectionType(List::class.java, VisualPair::class.java)
            Json.mapper.readValue<List<VisualPair>>(Files.readString(file), type)
        }
            .getOrDefault(emptyList())
    }

    /**
     * Saves a pair, replacing any saved pair with the same id. Returns the
     * updated list.
     */
    fun savePair(cache: ReviewRecordingCache, folder: String, pair: VisualPair): List<VisualPair> {
        // A replaced pair moves to the end of the list.
        val updated = loadPairs(cache, folder).filterNot { it.id == pair.id } + pair
        cache.saveBytes(folder, "pairs.json", Json.mapper.writeValueAsBytes(updated))
        return updated
    }
}
