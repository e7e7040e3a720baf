/*
 * Returns a DocxRun's text; its type fits a joinToString transform.
 */
package com.ralterel.app

object DocxRunTextGetter : Function1<OverflowMeasure.DocxRun, CharSequence> {
    override fun invoke(r: OverflowMeasure.DocxRun): CharSequence = r.text
}
