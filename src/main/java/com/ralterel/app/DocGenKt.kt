/*
 * Maps a document type key to the Android string resource id for its label, and sets the
 * Java-visible class name for these top-level functions to DocGenKt.
 */
@file:JvmName("DocGenKt")

package com.ralterel.app

/**
 * Matching is exact and case-sensitive, so "manual" or any unlisted key gets the general label
 * rather than a specific one.
 */
fun docTypePickerLabelRes(docType: String): Int = when (docType) {
    "MANUAL"             -> R.string.docgen_type_manual
    "POLICY"             -> R.string.docgen_type_policy
    "RISK_ASSESSMENT"    -> R.string.docgen_type_ra
    "PRESENTATION"       -> R.string.docgen_type_presentation
    "HSE_PLAN"           -> R.string.docgen_type_plan
    "UNIVERSAL_DOCUMENT" -> R.string.docgen_type_universal
    "JSA"                -> R.string.docgen_type_jsa
    "TBT"                -> R.string.docgen_type_tbt
    "METHOD_STATEMENT"   -> R.string.docgen_type_ms
    "PROCEDURE"          -> R.string.docgen_type_procedure
    else                 -> R.string.docgen_type_general
}
