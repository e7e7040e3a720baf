package com.ralterel.app

// Orders edits by start offset, last first.
class RewriteParaLineOrder : Comparator<DrillRecordFill.Edit> {
    /**
     * Reversed arguments sort larger starts first; equal starts compare as zero.
     */
    override fun compare(left: DrillRecordFill.Edit, right: DrillRecordFill.Edit) = compareValues(right.start, left.start)
}
