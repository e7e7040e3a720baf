/*
 * Orders Int-String pairs ascending by their Int first component.
 */
package com.ralterel.app

class FillSortedByFirst<T> : Comparator<Any?> {
    override fun compare(left: Any?, right: Any?): Int =
        compareValues((left as Pair<Int, String>).first, (right as Pair<Int, String>).first)
}
