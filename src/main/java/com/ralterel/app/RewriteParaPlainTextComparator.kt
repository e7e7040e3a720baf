package com.ralterel.app

// Orders edits by start offset, latest first.
class RewriteParaPlainTextComparator<T> : Comparator<MethodStatementFill.Edit>
{
    /**
     * Either argument being null throws; edits with the same start tie at zero.
     */
    override fun compare(a: MethodStatementFill.Edit?, b: MethodStatementFill.Edit?): Int = b!!.start.compareTo(a!!.start)
}
