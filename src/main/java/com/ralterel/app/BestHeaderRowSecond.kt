/*
 * Returns a triple's second value as the comparison key when sorting triples.
 */
package com.ralterel.app

object BestHeaderRowSecond : (Triple<Int, Int, Int>) -> Comparable<*> {
    override fun invoke(it: Triple<Int, Int, Int>) = it.second
}
