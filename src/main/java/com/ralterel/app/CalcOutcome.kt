package com.ralterel.app

/** Result of a computation. */
data class CalcOutcome(
    val result: String,
    val detail: String = "",
    /** Optional span inside [result]. */
    val highlight: Pair<Int, Int>? = null,
    /** Optional colour for [result]. */
    val resultColor: Int = 0
)
