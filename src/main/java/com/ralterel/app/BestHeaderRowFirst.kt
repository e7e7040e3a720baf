/*
 * Returns a triple's first value as the comparison key, for use with selectors such as compareBy.
 */
package com.ralterel.app

object BestHeaderRowFirst : (Triple<Int, Int, Int>) -> Comparable<*> {
    override fun invoke(it: Triple<Int, Int, Int>) = it.first
}
