/*
 * Chains after another slot comparator and breaks its ties by the first number of the position
 * pair, ascending.
 */
package com.ralterel.app

internal class SlotsThenByFirst(
    private val previous: Comparator<Triple<Any?, Any?, Pair<Number, Number>?>>,
) : Comparator<Triple<Any?, Any?, Pair<Number, Number>?>> {
    override fun compare(lhs: Triple<Any?, Any?, Pair<Number, Number>?>, rhs: Triple<Any?, Any?, Pair<Number, Number>?>): Int {
        var result = previous.compare(lhs, rhs)
        if (result == 0) {
            val lhsPos = lhs.third
            // A slot with no pair gets Long.MAX_VALUE. On a tie with firsts 3 and 7, the slot with
            // 3 comes first and a pairless slot comes last.
            val lhsKey = lhsPos?.first?.toLong() ?: Long.MAX_VALUE
            val rhsPos = rhs.third
            result = compareValues(lhsKey, rhsPos?.first?.toLong() ?: Long.MAX_VALUE)
        }
        return result
    }
}
