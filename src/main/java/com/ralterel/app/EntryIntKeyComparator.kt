/*
 * Orders map entries by Int key ascending, so smaller keys come first.
 */
package com.ralterel.app

class EntryIntKeyComparator : Comparator<Map.Entry<Int, *>> {
    override fun compare(a: Map.Entry<Int, *>, b: Map.Entry<Int, *>): Int = compareValues(a.key, b.key)
}
