package com.ralterel.app

/**
 * The arguments are swapped, which gives descending key order.
 */
class EntryIntKeyDescComparator : Comparator<Map.Entry<Int, *>> {
    override fun compare(o: Map.Entry<Int, *>, o1: Map.Entry<Int, *>): Int = compareValues(o1.key, o.key)
}
