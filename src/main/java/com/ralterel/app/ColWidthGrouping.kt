/*
 * Groups column widths by their own Double value, so equal widths share one key.
 */
package com.ralterel.app

class ColWidthGrouping(private val source: Iterable<Double>) : Grouping<Number, Double> {
    override fun sourceIterator(): Iterator<Number> = source.iterator()
    override fun keyOf(element: Number): Double = element.toDouble()
}
