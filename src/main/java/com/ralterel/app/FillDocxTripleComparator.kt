/*
 * Sorts triples by their Int first component, highest first: 7 precedes 3.
 */
package com.ralterel.app

class FillDocxTripleComparator<T> : Comparator<Triple<Int, *, *>> {
    override fun compare(o1: Triple<Int, *, *>, o2: Triple<Int, *, *>) = compareValues(o2.first, o1.first)
}
