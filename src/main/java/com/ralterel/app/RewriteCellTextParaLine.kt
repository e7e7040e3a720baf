package com.ralterel.app

// One line -> a <w:p> paragraph of Markdown runs with the text XML-escaped.
internal class RewriteCellTextParaLine : (String) -> CharSequence {
    /**
     * Each input line becomes its own paragraph; bullet status is decided per line.
     */
    override fun invoke(line: String) = "<w:p>" + MarkdownDocx.lineRuns(line, MarkdownDocx.isBulletLine(line), "", RewriteCellTextParaEsc(JsaFill)) + "</w:p>"
}
