/*
 * Orders map entries by their Int key in ascending order and ignores their values.
 */
package com.ralterel.app

private class EntryKeyComparator<T> : Comparator<Map.Entry<Int, T>> {
    override fun compare(a: Map.Entry<Int, T>, b: Map.Entry<Int, T>): Int =
        compareValues(a.key, b.key)
}
