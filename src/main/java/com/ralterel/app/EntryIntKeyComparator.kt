package com.ralterel.app

/**
 * Ascending by integer key. Values are ignored.
 */
class EntryIntKeyComparator : Comparator<Map.Entry<Int, *>> {
    override fun compare(o: Map.Entry<Int, *>, o1: Map.Entry<Int, *>): Int = compareValues(o.key, o1.key)
}
