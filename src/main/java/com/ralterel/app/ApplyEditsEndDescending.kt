/*
 * Sorts ProcedureFill.Edit items with the given comparator first and breaks ties by end in
 * descending order.
 */
package com.ralterel.app

class ApplyEditsEndDescending<T>(private val base: Comparator<Any?>) : Comparator<Any?> {
    override fun compare(left: Any?, right: Any?): Int {
        val byStart = base.compare(left, right)
        // The arguments are swapped, so an end of 9 sorts before an end of 4.
        return if (byStart != 0) byStart
        else
            compareValues(
                (right as ProcedureFill.Edit).end,
                (left as ProcedureFill.Edit).end
            )
    }
}
