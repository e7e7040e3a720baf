package com.ralterel.app

// Orders edits by start offset, last first.
class RewriteParaPlainTextOrder : Comparator<DrillRecordFill.Edit> {
    /**
     * Applying later starts first keeps earlier start offsets valid during splicing.
     */
    override fun compare(left: DrillRecordFill.Edit, right: DrillRecordFill.Edit) = compareValues(right.start, left.start)
}
