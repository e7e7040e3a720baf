package com.ralterel.app

import kotlin.Triple

/** Orders triples by their first value, highest first. */
class RestoreCalculatorTablesSortedByDescending<T> : Comparator<Triple<Int, *, *>> {
    /**
     * Arguments are swapped so larger first values sort first; ties return zero.
     */
    override fun compare(a: Triple<Int, *, *>, b: Triple<Int, *, *>) =
        compareValues(b.first, a.first)
}
