/*
 * Orders triples by the start of their first IntRange, highest first, and ignores the other two
 * components.
 */
package com.ralterel.app

class TripleRangeStartDescComparator : Comparator<Triple<IntRange, *, *>> {
    override fun compare(a: Triple<IntRange, *, *>, b: Triple<IntRange, *, *>): Int = compareValues(b.first.first, a.first.first)
}
