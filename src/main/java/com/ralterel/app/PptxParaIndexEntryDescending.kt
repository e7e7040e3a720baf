/*
 * Orders map entries by Int key, largest first; entry values never affect the order.
 */
package com.ralterel.app

import kotlin.comparisons.compareValues

internal class PptxParaIndexEntryDescending<T> : Comparator<Map.Entry<Int, *>> {
        override fun compare(a: Map.Entry<Int, *>, b: Map.Entry<Int, *>) = compareValues(b.key, a.key)
    }
