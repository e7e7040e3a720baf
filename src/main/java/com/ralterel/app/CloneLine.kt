/*
 * Passes each line, with the stored span's xml, to DrillRecordFill.rewriteParaText.
 */
package com.ralterel.app

internal class CloneLine(private val last: DrillRecordFill.Span) : (String) -> CharSequence {
    override fun invoke(line: String) = DrillRecordFill.rewriteParaText(last.xml, line)
}
