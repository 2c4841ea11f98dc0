/*
 * Checks the order in which the resolver picks a range: base and head from the arguments first,
 * then a review registered as open for the current folder, then the folder's suggested pair. The
 * folder and the suggestion are read through lambdas over mutable fields. Each test changes those
 * fields between calls to steer the resolver.
 */
package app.review

import com.altatix.bugreview.loop.ReviewTarget
import com.altatix.client.Json
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class ReviewTargetResolverTest {
    private val registry = ReviewTargetRegistry()
    private var suggested: Pair<String, String>? = "s1" to "s2"
    private var folder: String? = "/f"
    private val resolver = ReviewTargetResolver(registry, { folder }, { suggested })

    private fun resolve(args: String) = runBlocking { resolver.resolve(Json.mapper.readTree(args)) }
    private fun error(args: String) = assertFailsWith<ReviewException>(args) { resolve(args) }.message!!

    @Test
    fun `a range comes from the arguments, else the open review, else the folder's suggestion`() {
        // Given values are trimmed before use.
        assertEquals(ReviewTarget("x", "y", "given"), resolve("""{"base":" x ","head":"y"}"""))
        // With only a base given, the head falls back to the suggested head s2.
        assertEquals(ReviewTarget("x", "s2", "given"), resolve("""{"base":"x"}"""))
        // A blank base and a null head count as not given, so the whole suggestion is used.
        assertEquals(ReviewTarget("s1", "s2", "suggested"), resolve("""{"base":" ","head":null}"""))
        registry.register("/f", "o1", "o2")
        // Once a review is registered for /f, it wins over the suggestion when no arguments are
        // given.
        assertEquals(ReviewTarget("o1", "o2", "open"), resolve("{}"))
        suggested = null
        // With no suggestion, a base alone takes HEAD as its head.
        assertEquals(ReviewTarget("x", "HEAD", "given"), resolve("""{"base":"x"}"""))
    }

    @Test
    fun `a head alone, nothing to review or no folder is an error`() {
        assertTrue(error("""{"head":"y"}""").startsWith("A head was given without a base."))
        suggested = null
        assertTrue(error("{}").startsWith("There is nothing to review"))
        folder = null
        // Even a complete base and head fail when no folder is open.
        assertTrue(error("""{"base":"x","head":"y"}""").startsWith("No folder is open"))
    }
}
