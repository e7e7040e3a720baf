package com.ralterel.app

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.util.Random

/**
 * Monthly shuffle of planned days (day → target). Copies a plan onto a month's working
 * days and shuffles those days, accepting only a shuffle whose permutation moves a
 * minimum fraction of targets, so the new month looks different.
 */
object PlannerShuffle {

    /** True when the date is a Friday; false for invalid dates. */
    fun isFriday(year: Int, month: Int, day: Int): Boolean =
        try {
            LocalDate.of(year, month, day).dayOfWeek == DayOfWeek.FRIDAY
        } catch (_: Exception) {
            false
        }

    /** All non-Friday day-of-month numbers for a year-month, ascending. */
    fun workingDays(year: Int, month: Int): List<Int> {
        val yr = try {
            YearMonth.of(year, month)
        } catch (_: Exception) {
            return emptyList()
        }
        return (1..yr.lengthOfMonth()).filter { !isFriday(year, month, it) }
    }

    /** Fraction of source days whose target sits on a different day after the shuffle. */
    fun changedFraction(before: Map<Int, String>, after: Map<Int, String>): Double {
        // An empty source has moved nothing, and this return also avoids dividing by zero.
        if (before.isEmpty()) return 0.0
        val oldDayByTarget = HashMap<String, Int>()
        // putIfAbsent keeps the first day a target is seen on, in after's iteration order. A
        // target placed on two days is judged by that first day only.
        for ((d, t) in after) oldDayByTarget.putIfAbsent(t, d)
        var moved = 0
        // A source target that is missing from after also counts as moved.
        for ((d, t) in before) if (oldDayByTarget[t] != d) moved++
        return moved.toDouble() / before.size
    }

    /**
     * Shuffle [source] (day→target) for a month. Copies the source's targets, in day order,
     * onto a permutation of the month's working days, rotating the permutation until it
     * moves enough targets (20%, or one target when there are fewer than 5, none below 2).
     * Source days beyond the working-day count are kept on their original day.
     * Same [seed] → same result.
     */
    fun shuffleForNewMonth(
        source: Map<Int, String>,
        year: Int,
        month: Int,
        seed: Long
    ): Map<Int, String> {
        val days = workingDays(year, month)
        // This returns the same source map, unshuffled, when there is nothing to place or the
        // month has no working days.
        if (source.isEmpty() || days.isEmpty()) return source
        val ordered = source.entries.sortedBy { it.key }
        val kept = ordered.take(days.size)
        val targets = kept.map { it.value }
        val extra = ordered.drop(days.size)
        val threshold = when {
            // Below 2 targets the threshold is 0, so the rotation loop never runs.
            targets.size < 2 -> 0.0
            // For example, 3 targets give 0.333, which one moved target meets.
            targets.size < 5 -> 1.0 / targets.size   // with <5 targets 20% rounds under one day
            else -> 0.20
        }

        var perm = days.toMutableList()
        val rnd = Random(seed)
        for (i in perm.size - 1 downTo 1) {        // deterministic Knuth shuffle
            // j is in 0..i inclusive. java.util.Random gives a fixed sequence per seed, so the
            // order repeats for the same seed.
            val j = rnd.nextInt(i + 1)
            val tmp = perm[i]; perm[i] = perm[j]; perm[j] = tmp
        }

        fun build(): LinkedHashMap<Int, String> {
            val m = LinkedHashMap<Int, String>()
            targets.forEachIndexed { i, t -> m[perm[i]] = t }   // targets.size <= perm.size
            return m
        }

        var result = build()
        var guard = 0
        // The fraction is over all of source, and extra entries are added only after the loop, so
        // each extra counts as moved here. There are at most perm.size + 1 rotations, and
        // perm.size of them bring the order back to its start. If none meets the threshold, the
        // last build is returned.
        while (changedFraction(source, result) < threshold && guard++ < perm.size + 1) {
            perm.add(perm.removeAt(0))   // rotate a day off its target until enough moved
            result = build()
        }
        // Extras are written after the check. An extra whose day is also in perm replaces the
        // target placed there.
        extra.forEach { result[it.key] = it.value }
        return result
    }
}
