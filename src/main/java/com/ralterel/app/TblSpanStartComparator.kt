/*
 * Orders TblSpan values by start ascending and ignores their other fields.
 */
package com.ralterel.app

class TblSpanStartComparator : Comparator<AttachFill.TblSpan> {
    override fun compare(a: AttachFill.TblSpan, b: AttachFill.TblSpan): Int = compareValues(a.start, b.start)
}
