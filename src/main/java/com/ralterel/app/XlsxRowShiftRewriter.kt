/*
 * Extends the end row of a two-ended range by the shared shift, e.g. A1:D10 with shift 3 becomes
 * A1:D13.
 */
package com.ralterel.app

import kotlin.jvm.internal.Ref

internal class XlsxRowShiftRewriter(private val shift: Ref.IntRef) : (MatchResult) -> CharSequence {
    override fun invoke(dm: MatchResult): CharSequence {
        val range = dm.groupValues[1]
        val ends = range.split(":")
        // Single-cell refs have no end to extend and stay unchanged.
        if (ends.size != 2) return dm.value
        val m2 = MonthlyPlanFill.XLSX_BARE_REF_RE.find(ends[1]) ?: return dm.value
        val newEnd = "${m2.groupValues[1]}${m2.groupValues[2].toInt() + shift.element}"
        return dm.value.replace(range, "${ends[0]}:$newEnd")
    }
}
