/*
 * Groups a sequence of row numbers by their own value, for use with Grouping operations such as
 * eachCount.
 */
package com.ralterel.app

import kotlin.collections.Grouping

class XlsxRowGroupingSecond(private val source: Sequence<Int>) : Grouping<Int, Int> {
    override fun sourceIterator(): Iterator<Int> = source.iterator()
    override fun keyOf(element: Int): Int = element
}
