package com.ralterel.app

// Orders edits by start offset, last first.
class RewriteCellLinesOrder : Comparator<DrillRecordFill.Edit> {
    /**
     * Reversed arguments put higher starts first, so earlier offsets stay valid while splicing.
     */
    override fun compare(left: DrillRecordFill.Edit, right: DrillRecordFill.Edit) = compareValues(right.start, left.start)
}
