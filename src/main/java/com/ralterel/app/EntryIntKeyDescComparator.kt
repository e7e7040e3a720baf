/*
 * Orders map entries by Int key descending, so larger keys come first.
 */
package com.ralterel.app

class EntryIntKeyDescComparator : Comparator<Map.Entry<Int, *>> {
    override fun compare(a: Map.Entry<Int, *>, b: Map.Entry<Int, *>): Int = compareValues(b.key, a.key)
}
