/*
 * Orders indexed values from highest index to lowest by swapping arguments to compareValues.
 */
package com.ralterel.app

private class IndexDescendingComparator<T> : Comparator<IndexedValue<T>> {
    override fun compare(a: IndexedValue<T>, b: IndexedValue<T>): Int {
        return compareValues(b.index, a.index)
    }
}
