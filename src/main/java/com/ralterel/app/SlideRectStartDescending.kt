/*
 * Orders group spans by descending start; for example, start 90 comes before start 20.
 */
package com.ralterel.app

internal class SlideRectStartDescending : Comparator<PptxFill.GroupSpan> {
    override fun compare(lhs: PptxFill.GroupSpan, rhs: PptxFill.GroupSpan): Int {
        return compareValues(rhs.start, lhs.start)
    }
}
