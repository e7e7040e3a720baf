package com.ralterel.app

/**
 * One calculator. compute turns the two input maps into a CalcOutcome, and showMatrix defaults to
 * off.
 */
data class CalcDef(
    val id: String,
    val title: String,
    val sub: String,
    val formula: String,
    val reference: String,
    val fields: List<CalcField>,
    val showMatrix: Boolean = false,
    val compute: (Map<String, Double>, Map<String, Int>) -> CalcOutcome
)
