package com.ralterel.app

/** Splices the line's runs into [original] at [splitAt], keeping the text before
 * and after that position as it is. */
private class ReplacementSplice(
    private val original: String,
    private val splitAt: Int,
) : (String) -> CharSequence {
    override fun invoke(line: String): CharSequence {
        // splitAt must lie within 0..original.length, or substring throws.
        val head = original.substring(0, splitAt)
        val runs = MarkdownDocx.lineRuns(line, MarkdownDocx.isBulletLine(line), "", ReplacementLineRunEscape(AgnosticFill))
        // With splitAt 5 on "<w:p></w:p>", the result is "<w:p>" + runs + "</w:p>".
        return head + runs + original.substring(splitAt)
    }
}
