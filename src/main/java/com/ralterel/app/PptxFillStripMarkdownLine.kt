/*
 * Strips a leading heading marker, then a leading quote marker: "## > Hi" becomes "Hi".
 */
package com.ralterel.app

import kotlin.text.Regex

private object PptxFillStripMarkdownLine : (String) -> CharSequence {
    override fun invoke(line: String): CharSequence = line
        .replaceFirst(Regex("^#{1,6}\\s+"), "")
        .replaceFirst(Regex("^>\\s+"), "")
}
