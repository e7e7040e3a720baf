/*
 * Sorts strings widest first, measuring each with measureTextWidthPt at the paragraph's maxSize.
 */
package com.ralterel.app

class ShapeTextWidthComparator<T>(private val para: OverflowMeasure.PptxPara) : Comparator<String> {
    /**
     * Passing b before a reverses the natural order, which yields a descending sort.
     */
    override fun compare(a: String, b: String): Int =
        compareValues(
            OverflowMeasure.measureTextWidthPt(b, para.maxSize),
            OverflowMeasure.measureTextWidthPt(a, para.maxSize),
        )
}
