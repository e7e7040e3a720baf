package com.ralterel.app

// Orders spans by start offset, first first.
class CellsOfOrder : Comparator<DrillRecordFill.Span> {
    /**
     * Equal starts compare as zero, so their order is left to the sort.
     */
    override fun compare(left: DrillRecordFill.Span, right: DrillRecordFill.Span) = compareValues(left.start, right.start)
}
