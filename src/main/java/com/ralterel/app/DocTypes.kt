/*
 * Holds a fixed table of document types, each pairing a key with a display label, a short prefix
 * and a default file extension. The info lookup matches the key exactly, so "jsa" resolves to the
 * GENERAL entry, while normalize first cleans up free-form input. Both fall back to GENERAL, and
 * the GENERAL entry must stay first in ALL because info uses ALL.first() while normalize uses the
 * GENERAL constant.
 */
package com.ralterel.app

/**
 * The document types. The key is the canonical identifier of a type;
 * label is the display name.
 */
object DocTypes {
    const val GENERAL = "GENERAL"
    const val RISK_ASSESSMENT = "RISK_ASSESSMENT"
    const val METHOD_STATEMENT = "METHOD_STATEMENT"
    const val JSA = "JSA"
    const val POLICY = "POLICY"
    const val HSE_PLAN = "HSE_PLAN"
    const val PROCEDURE = "PROCEDURE"
    const val UNIVERSAL = "UNIVERSAL_DOCUMENT"
    const val MANUAL = "MANUAL"
    const val TBT = "TBT"
    const val PRESENTATION = "PRESENTATION"
    const val CV = "CV"

    /**
     * The defaultFormat value is an extension without a dot, such as docx, xlsx, xlsm or pptx.
     */
    class Info(val key: String, val label: String, val prefix: String, val defaultFormat: String)

    /**
     * The HSE form entries use literal strings as keys, so they can be matched only by that exact
     * text, such as HF_DRILL.
     */
    val ALL: List<Info> = listOf(
        Info(GENERAL, "General Document", "DOC", "docx"),
        Info(RISK_ASSESSMENT, "Risk Assessment", "RA", "docx"),
        Info(METHOD_STATEMENT, "Method Statement", "MS", "docx"),
        Info(JSA, "Job Safety Analysis (JSA)", "JSA", "xlsx"),
        Info(POLICY, "Policy", "POL", "docx"),
        Info(HSE_PLAN, "Plan", "PLN", "docx"),
        Info(PROCEDURE, "Procedure", "PRO", "docx"),
        Info(UNIVERSAL, "Magic Tool", "UNI", "docx"),
        Info(MANUAL, "Manual", "MAN", "docx"),
        Info(TBT, "Toolbox Talk", "TBT", "docx"),
        Info(PRESENTATION, "Presentation", "PRS", "pptx"),
        Info(CV, "CV (Curriculum Vitae)", "CV", "docx"),
        // HSE forms.
        Info("HF_FRM0005", "H&S Observation Report", "HSO", "xlsm"),
        Info("HF_FRM0010", "Initial Incident Notification", "IIN", "docx"),
        Info("HF_FRM0011", "Incident Investigation Report", "IIR", "docx"),
        Info("HF_WARNING", "HSE Warning Letter", "WL", "docx"),
        Info("HF_DAR", "DAR Violation Tracker", "DAR", "xlsx"),
        Info("HF_WITNESS", "Witness Statement", "WS", "docx"),
        Info("HF_MONTHLY", "HSE Plan", "MP", "docx"),
        Info("HF_EVAL", "Employee Evaluation", "EE", "xlsx"),
        Info("HF_GOODPRACTICE", "Weekly Good Practice", "GP", "pptx"),
        Info("HF_DRILL", "Emergency Drill Report", "EDR", "docx"),
        Info("HF_CAMPAIGN", "H&S Campaign", "CMP", "pptx"),
        Info("HF_HOUSEKEEPING", "Material & Housekeeping Issues", "HKP", "pptx")
    )

    /** The info for [key], or the first (GENERAL) entry when unknown. */
    fun info(key: String?): Info = ALL.find { it.key == key } ?: ALL.first()

    /** Normalize an arbitrary string to a valid type key, defaulting to GENERAL. */
    fun normalize(raw: String?): String {
        // Trimming and uppercasing make the match case-insensitive, so " jsa " becomes "JSA" and
        // matches, while null or unknown text falls through to GENERAL.
        val t = raw?.trim()?.uppercase().orEmpty()
        return ALL.firstOrNull { it.key == t }?.key ?: GENERAL
    }
}
