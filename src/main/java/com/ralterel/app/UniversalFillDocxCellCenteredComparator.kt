/*
 * Orders IndexedValue elements by index, highest first; an element of any other type throws
 * ClassCastException.
 */
package com.ralterel.app

private class UniversalFillDocxCellCenteredComparator<T> : java.util.Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = compareValues((b as kotlin.collections.IndexedValue<*>).index, (a as kotlin.collections.IndexedValue<*>).index)
}
