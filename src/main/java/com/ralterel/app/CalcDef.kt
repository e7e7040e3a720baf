/*
 * Describes one calculator: its display texts, input fields, and a function turning inputs into a
 * CalcOutcome.
 */
package com.ralterel.app

/**
 * compute takes two String-keyed maps, one of Double and one of Int values; showMatrix defaults to
 * false.
 */
data class CalcDef(
    val id: String,
    val title: String,
    val subtitle: String,
    val formula: String,
    val help: String,
    val fields: List<CalcField>,
    val showMatrix: Boolean = false,
    val compute: (Map<String, Double>, Map<String, Int>) -> CalcOutcome
)
