/*
 * Builds each line into a paragraph cloned from the same template via setParaText.
 */
package com.ralterel.app

internal class ShapeLineRebuilder(
    private val template: String,
) : kotlin.jvm.functions.Function1<String, CharSequence> {
    override fun invoke(line: String): CharSequence {
        return PptxFill.setParaText(template, line)
    }
}
