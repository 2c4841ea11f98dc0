/*
 * Checks that RangeCodec.baseOf recovers the base of an encode stamp even when the base holds "@",
 * and gives null for text that does not have the stamp's form.
 */
package app.review

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class RangeCodecTest {
    @Test
    fun `a stamp gives back its base, which may hold an at sign, and other text is no stamp`() {
        assertEquals("src/a@b.kt", RangeCodec.baseOf(RangeCodec.encode("src/a@b.kt", 3, 7)))
        assertEquals(listOf(null, null, null, null), listOf("a@3-x", "a@3-4-5", "@3-7", "a.kt").map(RangeCodec::baseOf))
    }
}
