package com.ralterel.app

/** One candidate item in a proposed plan. */
data class ProposedPlanItem(
    val title: String,
    val date: String,
    val type: String,
    val estimated: Boolean,
    val passed: Boolean
)
