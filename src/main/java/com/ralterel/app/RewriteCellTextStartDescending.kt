/*
 * Sorts ProcedureFill.Edit items by start from highest to lowest by swapping the compareValues
 * arguments.
 */
package com.ralterel.app

class RewriteCellTextStartDescending<T> : Comparator<Any?> {
    override fun compare(left: Any?, right: Any?): Int = compareValues((right as ProcedureFill.Edit).start, (left as ProcedureFill.Edit).start)
}
