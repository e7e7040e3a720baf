/*
 * Uses each string as its own key, so equal strings share one group; each sourceIterator call
 * restarts the source.
 */
package com.ralterel.app

import kotlin.collections.Grouping

private class UniformFontsGroupingBy2(private val source: Iterable<String>) : Grouping<String, String> {
    override fun keyOf(element: String): String = element

    override fun sourceIterator(): Iterator<String> = source.iterator()
}
