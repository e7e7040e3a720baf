package com.ralterel.app

/**
 * Orders spans by ascending start. End positions play no part, so spans with equal starts compare
 * equal.
 */
class TblSpanStartComparator : Comparator<AttachFill.TblSpan> {
    override fun compare(o: AttachFill.TblSpan, o1: AttachFill.TblSpan): Int = compareValues(o.start, o1.start)
}
