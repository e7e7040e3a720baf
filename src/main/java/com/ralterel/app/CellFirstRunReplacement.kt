package com.ralterel.app

internal class CellFirstRunReplacement(
    private val pv: String,
    private val close: Int
) : kotlin.jvm.functions.Function1<String, CharSequence> {
    /**
     * Splices the runs built from p1 into pv at offset close, which must lie within pv's length.
     */
    override fun invoke(p1: String): CharSequence = pv.substring(0, close) + MarkdownDocx.lineRuns(p1, MarkdownDocx.isBulletLine(p1), "", com.ralterel.app.UniversalFill::esc) + pv.substring(close)
}
