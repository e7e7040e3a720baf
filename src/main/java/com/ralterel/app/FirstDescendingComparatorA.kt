/*
 * Orders triples by first value, highest first, by swapping arguments to compareValues; a null
 * triple sorts last.
 */
package com.ralterel.app

private class FirstDescendingComparatorA<T> : Comparator<Triple<Int, Int, Int>> {
    override fun compare(
        o1: Triple<Int, Int, Int>?,
        o2: Triple<Int, Int, Int>?,
    ): Int {
        return compareValues(o2?.first, o1?.first)
    }
}
