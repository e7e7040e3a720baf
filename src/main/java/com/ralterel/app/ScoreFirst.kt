/*
 * Selects a score triple's first component as a sort key for comparators.
 */
package com.ralterel.app

internal object ScoreFirst : kotlin.jvm.functions.Function1<Triple<Int, Int, Int>, Comparable<*>?> {
    override fun invoke(score: Triple<Int, Int, Int>): Comparable<*>? = score.first
}
