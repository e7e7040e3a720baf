/*
 * Writes indexed paragraph texts into the shape named "TextBox 13" and then tightens its paragraph
 * spacing; every other shape passes through unchanged.
 */
package com.ralterel.app

import com.ralterel.app.HouseFill.PptxForm

internal class GoodPracticeShapeWriter(
    private val writes: Map<Int, String>,
) : (String) -> String {
    override fun invoke(shape: String): String =
        if (PptxForm.shapeName(shape) == "TextBox 13") {
            var s: String = shape
            // Writes are applied in the map's iteration order, and each one works on the result of
            // the one before.
            for ((idx, text) in writes) {
                s = PptxForm.setShapeParagraphText(s, idx, text)
            }
            s = PptxForm.tightenParagraphSpacing(s, 17)
            PptxForm.collapseSpacerParagraph(s, 15)
        } else shape
}
