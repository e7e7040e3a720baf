/*
 * Sorts spans by start offset, descending: a span at 90 precedes 15.
 */
package com.ralterel.app

class RewriteCellTextSpanComparator<T> : Comparator<JsaFill.Span> {
    override fun compare(o1: JsaFill.Span, o2: JsaFill.Span) = compareValues(o2.start, o1.start)
}
