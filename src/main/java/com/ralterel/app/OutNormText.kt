/*
 * Extracts the whole match's paragraph text with docxParaText, then normalizes it with
 * normGateValue.
 */
package com.ralterel.app

val outNormText =
    { m: MatchResult ->
        UniversalFill.normGateValue(UniversalFill.docxParaText(m.value))
    }
