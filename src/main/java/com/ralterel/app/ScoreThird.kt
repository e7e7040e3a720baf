/*
 * Selects a score triple's third component as a further sort key.
 */
package com.ralterel.app

internal object ScoreThird : kotlin.jvm.functions.Function1<Triple<Int, Int, Int>, Comparable<*>?> {
    override fun invoke(score: Triple<Int, Int, Int>): Comparable<*>? = score.third
}
