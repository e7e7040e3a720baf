package com.ralterel.app

internal class CellFirstRunReplacement(
    private val pv: String,
    private val close: Int
) : kotlin.jvm.functions.Function1<String, CharSequence> {
    /**
     * Splices the runs built from line into pv at offset close, which must lie within pv's length.
     */
    override fun invoke(line: String): CharSequence = pv.substring(0, close) + MarkdownDocx.lineRuns(line, MarkdownDocx.isBulletLine(line), "", com.ralterel.app.UniversalFill::esc) + pv.substring(close)
}
