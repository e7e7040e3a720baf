/*
 * Lets Grouping operations tally the wrapped strings; for example, eachCount over a, b, a gives
 * a=2, b=1.
 */
package com.ralterel.app

import kotlin.collections.Grouping

/** Groups strings by their own value. */
class ValidateWordStrictGrouping(private val thisGroupingBy: Iterable<String>) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = thisGroupingBy.iterator()
    override fun keyOf(element: String) = element
}
