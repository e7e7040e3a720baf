/*
 * Turns one line into paragraph XML by filling the template through AgnosticFill.docxParaWithText.
 */
package com.ralterel.app

private class BlockLineXml(private val template: String) : (String) -> CharSequence {
    override fun invoke(line: String): CharSequence {
        return AgnosticFill.docxParaWithText(template, line)
    }
}
