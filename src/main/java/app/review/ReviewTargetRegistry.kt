package app.review

import com.altatix.bugreview.loop.ReviewTarget
import java.util.concurrent.ConcurrentHashMap

/**
 * Remembers, per id, the base and head revisions last opened for review, as
 * an open [ReviewTarget].
 */
class ReviewTargetRegistry {

    private val targets = ConcurrentHashMap<String, ReviewTarget>()

    fun register(
        id: String,
        base: String,
        head: String,
    ) {
        // A blank base or head is ignored and leaves any earlier target for this id in place.
        if (base.isNotBlank() && head.isNotBlank()) targets[id] = ReviewTarget(base, head, "open")
    }

    fun find(id: String): ReviewTarget? = targets[id]
}
