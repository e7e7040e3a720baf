/*
 * Sorts PptxSlotPara values by paraIndex, highest first, e.g. 2, 9, 5 become 9, 5, 2.
 */
package com.ralterel.app

import kotlin.comparisons.compareValues

    internal class PptxSlotParaDescending<T> : Comparator<UniversalFill.PptxSlotPara> {
        override fun compare(a: UniversalFill.PptxSlotPara, b: UniversalFill.PptxSlotPara) = compareValues(b.paraIndex, a.paraIndex)
    }
