/*
 * Sorts edits by start offset in descending order: 40 before 12.
 */
package com.ralterel.app

class PlainTextEditComparator<T> : Comparator<JsaFill.Edit> {
    override fun compare(o1: JsaFill.Edit, o2: JsaFill.Edit) = compareValues(o2.start, o1.start)
}
