/*
 * Compares b's key against a's, so sorting puts entries with the largest Int key first.
 */
package com.ralterel.app

internal class EntryKeyDescending<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = kotlin.comparisons.compareValues((b as Map.Entry<kotlin.Int, *>).key, (a as Map.Entry<kotlin.Int, *>).key)
}
