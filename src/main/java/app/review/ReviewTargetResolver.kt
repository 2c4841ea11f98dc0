package app.review

import com.altatix.bugreview.loop.ReviewTarget
import tools.jackson.databind.JsonNode

/**
 * Resolves which range a review reads.
 */
class ReviewTargetResolver(
    private val registry: ReviewTargetRegistry,
    private val folder: () -> String?,
    private val rangeSource: suspend () -> Pair<String, String>?,
) {
    /**
     * Resolve a request to exactly one range, where every miss is a
     * [ReviewException] the model can act on.
     *
     *  - base and head given: use them as they are
     *  - only a base given: the head is the second end of [rangeSource], or `HEAD`
     *  - only a head given: an error
     *  - neither: the folder's own target, else the range [rangeSource] suggests.
     *    With no such range there is nothing to review, and that is an error.
     */
    suspend fun resolve(node: JsonNode): ReviewTarget {
        // Blank or whitespace-only arguments count as absent, so "  " for base behaves like no
        // base.
        val base = node.stringArg("base")?.trim()?.takeIf { it.isNotEmpty() }
        val head = node.stringArg("head")?.trim()?.takeIf { it.isNotEmpty() }
        // The folder is required before any branch, so even a fully given base and head fail when
        // no folder is open.
        val folder = folder()
            ?: throw ReviewException("No folder is open in WTFCode, so there is no review to read.")
        if (base != null) {
            if (head != null) return ReviewTarget(base, head, "given")
            val anchor = rangeSource()
            // Only the head end of the suggested range is used here. Its base is ignored because
            // the caller named one.
            return ReviewTarget(base, anchor?.second ?: "HEAD", "given")
        }
        if (head != null) throw ReviewException(
            "A head was given without a base. Give both, or neither for the range open in Code Review.",
        )
        // The folder's own target wins, and then rangeSource is not called at all.
        registry.find(folder)?.let { return it }
        val loaded = rangeSource()
            ?: throw ReviewException(
                "There is nothing to review: one commit and no uncommitted changes. Name a base and a head.",
            )
        return ReviewTarget(loaded.first, loaded.second, "suggested")
    }
}
