/*
 * Compares slot triples by the second number of their optional position pair, ascending.
 */
package com.ralterel.app

internal class SlotsBySecondComparator : Comparator<Triple<Any?, Any?, Pair<Number, Number>?>> {
    override fun compare(lhs: Triple<Any?, Any?, Pair<Number, Number>?>, rhs: Triple<Any?, Any?, Pair<Number, Number>?>): Int {
        val lhsPos = lhs.third
        // A null pair sorts last. Numbers are truncated to Long, so 2.9 compares as 2.
        val lhsKey = lhsPos?.second?.toLong() ?: Long.MAX_VALUE
        val rhsPos = rhs.third
        return compareValues(lhsKey, rhsPos?.second?.toLong() ?: Long.MAX_VALUE)
    }
}
