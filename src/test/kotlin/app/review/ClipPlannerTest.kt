package app.review

import com.altatix.bugreview.test.capture.ClipInterval
import com.altatix.bugreview.test.capture.ClipPlan
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ClipPlannerTest {
    private fun clips(vararg ends: Long) = ends.toList().chunked(2) { (a, b) -> ClipInterval(a, b) }

    @Test
    fun `the stretches between the intervals are kept, padded and joined when close`() {
        assertEquals(
            ClipPlan(clips(0, 2_350, 5_650, 10_000), 6_700, 7_825, true),
            ClipPlanner.plan(clips(2_000, 5_000, 4_500, 6_000, 9_800, 12_000), 10_000, 60_000),
        )
        // Padded stretches 100 ms apart join into the whole video, which is then not trimmed.
        assertEquals(ClipPlan(clips(0, 10_000), 10_000, 5_000, false), ClipPlanner.plan(clips(3_000, 3_800), 10_000, 60_000))
    }

    @Test
    fun `an empty video, no budget, a fully covered one and the budget cut`() {
        assertEquals(ClipPlan(emptyList(), 0, 0, false), ClipPlanner.plan(clips(0, 5), 0, 1_000))
        // No budget keeps nothing of an uncovered video.
        assertEquals(ClipPlan(emptyList(), 0, 0, true), ClipPlanner.plan(clips(0, 5_000), 10_000, 0))
        assertEquals(ClipPlan(clips(0, 1_000), 1_000, 500, true), ClipPlanner.plan(clips(-5, 20_000), 10_000, 1_000))
        // One stretch keeps its start and its end.
        assertEquals(ClipPlan(clips(0, 2_000, 8_000, 10_000), 4_000, 1_000, true), ClipPlanner.plan(emptyList(), 10_000, 4_000))
        // Several keep their starts in order, and the last keeps its end with a third of the budget.
        assertEquals(
            ClipPlan(clips(0, 1_350, 2_650, 5_300, 10_000, 12_000), 6_000, 3_975, true),
            ClipPlanner.plan(clips(1_000, 3_000, 5_000, 8_000), 12_000, 6_000),
        )
    }
}
