/*
 * Orders Ev values by the start of their span, smallest first.
 */
package com.ralterel.app

class EvSpanStartComparator<T> : Comparator<Ev> {
    override fun compare(a: Ev, b: Ev): Int = compareValues(a.span.start, b.span.start)
}
