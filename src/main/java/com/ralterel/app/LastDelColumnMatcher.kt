/*
 * Matches only when the second index equals del - 1, so del 3 matches i1 2.
 */
package com.ralterel.app

class LastDelColumnMatcher(private val del: Int) : (Int, Int, Int) -> Boolean {
    override fun invoke(i: Int, i1: Int, i2: Int): Boolean = i1 == del - 1
}
