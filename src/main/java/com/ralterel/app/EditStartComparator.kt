/*
 * Orders Edit values by start offset, smallest first; equal starts compare as equal.
 */
package com.ralterel.app

class EditStartComparator<T> : Comparator<OverflowMeasure.Edit> {
    override fun compare(a: OverflowMeasure.Edit, b: OverflowMeasure.Edit): Int = compareValues(a.start, b.start)
}
