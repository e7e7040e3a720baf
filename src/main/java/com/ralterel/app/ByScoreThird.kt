/*
 * Picks a score triple's third component as its sort key.
 */
package com.ralterel.app

internal val ByScoreThird: (Triple<Int, Int, Int>) -> Comparable<*>? = { it: Triple<Int, Int, Int> -> it.third }
