/*
 * Returns a triple's third value as the comparison key when sorting triples.
 */
package com.ralterel.app

object BestHeaderRowThird : (Triple<Int, Int, Int>) -> Comparable<*> {
    override fun invoke(it: Triple<Int, Int, Int>) = it.third
}
