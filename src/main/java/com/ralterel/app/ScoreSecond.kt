/*
 * Selects a score triple's second component, typically a tie-breaker sort key.
 */
package com.ralterel.app

internal object ScoreSecond : kotlin.jvm.functions.Function1<Triple<Int, Int, Int>, Comparable<*>?> {
    override fun invoke(score: Triple<Int, Int, Int>): Comparable<*>? = score.second
}
