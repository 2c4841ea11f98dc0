package app.review

import com.altatix.bugreview.test.capture.ClipInterval
import com.altatix.bugreview.test.capture.ClipPlan

/**
 * Pure logic for planning which parts of a recording to keep: the stretches outside the
 * given intervals, padded, merged and trimmed to a duration budget.
 */
object ClipPlanner {

    /**
     * Build a [ClipPlan] from raw [intervals] over a video of [totalMs] length,
     * respecting [budgetMs] as the maximum total duration.
     */
    fun plan(
        intervals: List<ClipInterval>,
        totalMs: Long,
        budgetMs: Long,
    ): ClipPlan {
        if (totalMs <= 0) return ClipPlan(emptyList(), 0, 0, false)

        // Intervals are clamped to [0, totalMs], and any that become empty are dropped.
        val normalized = intervals
            .map { ClipInterval(it.startMs.coerceIn(0, totalMs), it.endMs.coerceIn(0, totalMs)) }
            .filter { it.durationMs > 0 }
        val regressed = mergeIntervals(normalized, gapMs = 0)
        // The kept stretches are the gaps between merged intervals. For example, totalMs 10000
        // with [2000,5000] gives [0,2000] and [5000,10000].
        val dead = buildList {
            var cursor = 0L
            regressed.forEach { interval ->
                if (interval.startMs > cursor) add(ClipInterval(cursor, interval.startMs))
                cursor = maxOf(cursor, interval.endMs)
            }
            if (cursor < totalMs) add(ClipInterval(cursor, totalMs))
        }
        if (dead.isEmpty()) {
            // When the intervals cover the whole video, only the first min(1500, budget) ms is
            // kept.
            val end = minOf(totalMs, minOf(1_500L, budgetMs))
            val single = ClipInterval(0, end)
            return ClipPlan(listOf(single), single.durationMs, single.durationMs / 2, end < totalMs)
        }
        // Each stretch is widened by 350 ms per side, within the video. Stretches then less than
        // 400 ms apart are joined.
        val padded = dead.map {
            ClipInterval(
                (it.startMs - 350L).coerceAtLeast(0),
                (it.endMs + 350L).coerceAtMost(totalMs),
            )
        }
        val clips = trimToBudget(mergeIntervals(padded, 400L), budgetMs)
        val duration = clips.sumOf { it.durationMs }
        val seek = clips.maxByOrNull { it.durationMs }?.let { it.startMs + it.durationMs / 2 } ?: 0L
        // The plan counts as untrimmed only when it is one clip spanning the entire video.
        val trimmed = clips.size != 1 || clips.single().startMs != 0L || clips.single().endMs != totalMs
        return ClipPlan(clips, duration, seek, trimmed)
    }

    /**
     * Merge intervals that overlap or are within [gapMs] of each other, producing
     * a sorted list of contiguous segments.
     */
    private fun mergeIntervals(intervals: List<ClipInterval>, gapMs: Long): List<ClipInterval> {
        if (intervals.isEmpty()) return emptyList()
        val sorted = intervals.sortedBy { it.startMs }
        return sorted.drop(1).fold(mutableListOf(sorted.first())) { merged, next ->
            val last = merged.last()
            // A gap exactly equal to gapMs still merges.
            if (next.startMs <= last.endMs + gapMs) merged[merged.lastIndex] = ClipInterval(last.startMs, maxOf(last.endMs, next.endMs))
            else merged += next
            merged
        }
    }

    /**
     * Trim intervals to fit within [budgetMs], reserving part of the budget for the end of the last interval.
     * For single-interval plans, split as prefix + suffix.
     */
    private fun trimToBudget(intervals: List<ClipInterval>, budgetMs: Long): List<ClipInterval> {
        if (budgetMs <= 0) return emptyList()
        if (intervals.sumOf { it.durationMs } <= budgetMs) return intervals
        if (intervals.size == 1) {
            val interval = intervals.single()
            // The budget is split between start and end. A budget of 4000 over [0,10000] keeps
            // [0,2000] and [8000,10000].
            val head = budgetMs / 2
            val tail = budgetMs - head
            val prefix = ClipInterval(interval.startMs, interval.startMs + head)
            val suffix = ClipInterval(interval.endMs - tail, interval.endMs)
            return if (prefix.endMs >= suffix.startMs) {
                listOf(ClipInterval(interval.startMs, interval.startMs + budgetMs))
            } else {
                listOf(prefix, suffix)
            }
        }
        val result = mutableListOf<ClipInterval>()
        // The last interval keeps up to a third of the budget. With a budget of 9000 and a last
        // interval of 5000, the earlier intervals share 6000, kept from their starts in order.
        val lastReserve = budgetMs - minOf(intervals.last().durationMs, budgetMs / 3)
        var used = 0L
        intervals.dropLast(1).forEach { interval ->
            val remaining = lastReserve - used
            if (remaining > 0) {
                val kept = minOf(interval.durationMs, remaining)
                result += ClipInterval(interval.startMs, interval.startMs + kept)
                used += kept
            }
        }
        val last = intervals.last()
        val lastKept = minOf(last.durationMs, budgetMs - used)
        // The last interval keeps its end and receives whatever budget the earlier ones left.
        if (lastKept > 0) result += ClipInterval(last.endMs - lastKept, last.endMs)
        return mergeIntervals(result, gapMs = 0)
    }
}
