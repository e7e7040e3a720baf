/*
 * Orders ProcedureFill.Edit items so the largest start comes first.
 */
package com.ralterel.app

class TocParaStartDescending<T> : Comparator<Any?> {
    override fun compare(left: Any?, right: Any?): Int = compareValues((right as ProcedureFill.Edit).start, (left as ProcedureFill.Edit).start)
}
