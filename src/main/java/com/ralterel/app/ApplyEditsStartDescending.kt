/*
 * Orders ProcedureFill.Edit items by start, largest first, by swapping the compareValues
 * arguments.
 */
package com.ralterel.app

class ApplyEditsStartDescending<T> : Comparator<Any?> {
    override fun compare(left: Any?, right: Any?): Int = compareValues((right as ProcedureFill.Edit).start, (left as ProcedureFill.Edit).start)
}
