/*
 * Sorts elements by CatalogPhoto name; any element that isn't a CatalogPhoto throws on the cast.
 */
package com.ralterel.app

/** Orders photos by name. */
class PhotoByNameOrder<T : Any> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as CatalogPhoto).name, (b as CatalogPhoto).name)
}
