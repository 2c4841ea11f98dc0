package app.review

import com.altatix.cache.CacheReport
import java.util.concurrent.ConcurrentHashMap

/** The program's caches by name, each with its report and its clear action. */
class CacheRegistry {
    private val caches = ConcurrentHashMap<String, Pair<() -> CacheReport, () -> Unit>>()

    /** Registers [report] and [clear] under [name], replacing any cache of that name. */
    fun register(name: String, report: () -> CacheReport, clear: () -> Unit) {
        caches[name] = report to clear
    }

    /** A report of every registered cache, by name. */
    fun reports(): List<CacheReport> = caches.keys.sorted().map { caches.getValue(it).first() }

    /** Clears the cache registered as [name]; an unknown name is a 404. */
    fun clear(name: String) {
        val cache = caches[name] ?: throw CodedException(404, "No cache is named '$name'.")
        cache.second()
    }
}
