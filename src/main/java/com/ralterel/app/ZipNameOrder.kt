package com.ralterel.app

/** Orders zip entry pairs by their entry name (the pair's first value). */
class ZipNameOrder<T : Any> : Comparator<T> {
    /**
     * Null entry names are accepted, and compareValues sorts null before any name.
     */
    override fun compare(a: T, b: T): Int =
        kotlin.comparisons.compareValues((a as Pair<*, *>).first as String?,
                                         (b as Pair<*, *>).first as String?)
}
