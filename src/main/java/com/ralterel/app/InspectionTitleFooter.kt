package com.ralterel.app

import com.ralterel.app.HouseFill.PptxForm

// Keys on the shape text: the shape carrying the inspection headline gets the footer
// as its first paragraph.
internal class InspectionTitleFooter(
    private val footer: String,
) : (String) -> String {
    override fun invoke(f: String): String =
        if (PptxForm.shapeText(f).contains("Material & Housekeeping Inspection"))
            /**
             * Overwrites paragraph 0 only; other paragraphs in that shape keep their text.
             */
            PptxForm.setShapeParagraphText(f, 0, footer)
        else f
}
