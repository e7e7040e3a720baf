package com.ralterel.app

internal object ScoreSecond : kotlin.jvm.functions.Function1<Triple<Int, Int, Int>, Comparable<*>?> {
    /**
     * Returns the triple's second value as a sort-key selector.
     */
    override fun invoke(p1: Triple<Int, Int, Int>): Comparable<*>? = p1.second
}
