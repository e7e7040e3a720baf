/*
 * Keeps the previous comparator's order and breaks its ties by ascending rect x.
 */
package com.ralterel.app

internal class PartitionSlideThenByX(
    private val previous: Comparator<Int>,
    private val rects: Map<Int, PptxFill.Rect>,
) : Comparator<Int> {
    override fun compare(lhs: Int, rhs: Int): Int {
        var result = previous.compare(lhs, rhs)
        if (result == 0) {
            // A missing rect counts as Long.MAX_VALUE. With equal y, an index whose x is 5
            // precedes one that has no rect.
            val x = rects[lhs]?.x ?: Long.MAX_VALUE
            val rhsRect = rects[rhs]
            result = compareValues(x, rhsRect?.x ?: Long.MAX_VALUE)
        }
        return result
    }
}
