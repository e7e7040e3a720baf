package com.ralterel.app

// Orders edits by start offset, last first.
class RewriteCellTextOrder : Comparator<DrillRecordFill.Edit> {
    /**
     * Descending starts mean each splice leaves lower, not yet applied offsets untouched.
     */
    override fun compare(left: DrillRecordFill.Edit, right: DrillRecordFill.Edit) = compareValues(right.start, left.start)
}
