/*
 * Picks a score triple's second component as its sort key.
 */
package com.ralterel.app

internal val ByScoreSecond: (Triple<Int, Int, Int>) -> Comparable<*>? = { it: Triple<Int, Int, Int> -> it.second }
