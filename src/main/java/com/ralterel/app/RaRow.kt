package com.ralterel.app

/**
 * One hazard line of the Risk Assessment register.
 *
 * The Risk Ranking holds the baseline score, and the Residual ranking holds
 * the score after the [improvedControls] are applied. [riskRanking]/[resRanking]
 * are always the computed consequence × likelihood — never model-supplied.
 */
data class RaRow(
    val activity: String = "",
    val hazard: String = "",
    val riskIssue: String = "",
    val existingControls: String = "",
    val exposedE: Boolean = false,   // E — Employees
    val exposedC: Boolean = false,   // C — Contractors
    val exposedO: Boolean = false,   // O — Others (visitors / public)
    val consequence: Int = 0,        // 1..5 (0 = unrated)
    val likelihood: Int = 0,         // 1..5
    val improvedControls: String = "",
    val resConsequence: Int = 0,
    val resLikelihood: Int = 0,
    val followUp: String = "",
    val implemented: String = ""     // "Yes" or ""
) {
    /**
     * Rankings are computed on every read, so copy() with new scores stays consistent. 4 × 3 gives
     * 12, but any 0 or out-of-range value gives null.
     */
    val riskRanking: Int? get() = RaGen.ranking(consequence, likelihood)
    val resRanking: Int? get() = RaGen.ranking(resConsequence, resLikelihood)
}
