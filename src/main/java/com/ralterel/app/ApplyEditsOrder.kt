package com.ralterel.app

// Orders edits by start offset, last first.
class ApplyEditsOrder : Comparator<DrillRecordFill.Edit> {
    /**
     * Swapping the arguments sorts larger starts first, so splicing from the end leaves lower
     * offsets unshifted.
     */
    override fun compare(left: DrillRecordFill.Edit, right: DrillRecordFill.Edit) = compareValues(right.start, left.start)
}
