/*
 * Returns a PptxRun's text; its type fits a joinToString transform.
 */
package com.ralterel.app

object PptxRunTextGetter : Function1<OverflowMeasure.PptxRun, CharSequence> {
    override fun invoke(it: OverflowMeasure.PptxRun): CharSequence = it.text
}
