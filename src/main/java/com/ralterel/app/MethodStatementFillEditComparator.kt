package com.ralterel.app

// Orders edits by start offset, latest first.
class MethodStatementFillEditComparator<T> : Comparator<MethodStatementFill.Edit>
{
    /**
     * A null edit throws NullPointerException; equal starts compare as zero.
     */
    override fun compare(a: MethodStatementFill.Edit?, b: MethodStatementFill.Edit?): Int = b!!.start.compareTo(a!!.start)
}
