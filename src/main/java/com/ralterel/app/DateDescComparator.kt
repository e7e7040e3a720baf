/*
 * Orders triples by their first Int, largest first; the other two components are ignored.
 */
package com.ralterel.app

internal val DateDescComparator: Comparator<Triple<Int, *, *>> =
    compareByDescending { it.first }
