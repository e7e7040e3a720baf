/*
 * Orders group spans by ascending start position.
 */
package com.ralterel.app

internal class GroupSpanStartComparator : Comparator<PptxFill.GroupSpan> {
    override fun compare(lhs: PptxFill.GroupSpan, rhs: PptxFill.GroupSpan): Int {
        return compareValues(lhs.start, rhs.start)
    }
}
