/*
 * Sorts pairs by their Int first component ascending; the second component never affects order.
 */
package com.ralterel.app

import kotlin.comparisons.compareValues

internal class PptxSlideShapeTextOrder<T> : Comparator<Pair<Int, *>> {
            override fun compare(a: Pair<Int, *>, b: Pair<Int, *>) = compareValues(a.first, b.first)
        }
