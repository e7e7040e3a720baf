/*
 * Groups strings by themselves, so eachCount() on it tallies occurrences of each distinct string.
 */
package com.ralterel.app

internal class MostFrequentGrouping(
    private val source: Iterable<String>,
) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()

    override fun keyOf(element: String): String = element
}
