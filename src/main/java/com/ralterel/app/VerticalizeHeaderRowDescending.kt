/*
 * Orders indexed values by index, highest first, e.g. indices 0, 2, 1 sort as 2, 1, 0.
 */
package com.ralterel.app

val verticalizeHeaderRowDescending: Comparator<IndexedValue<Any>> =
    compareBy<IndexedValue<Any>> { it.index }.reversed()
