/*
 * Fills cover shapes by their shape name and records each edit in collections owned by the caller.
 */
package com.ralterel.app

import com.ralterel.app.HouseFill.PptxForm

/**
 * Populates the campaign cover (title + date) and records which
 * (part, idx) shapes were edited.
 */
private class CampaignShapeEditor(
    private val coverEdited: MutableSet<Int>,
    private val assigned: MutableMap<Pair<String, Int>, String>,
    private val coverPart: String,
    private val coverTitle: String,
    private val titleIndices: HashMap<String, Int>,
    private val coverDate: String,
) : (Int, String) -> String {
    override fun invoke(i: Int, first: String): String {
        var shape = first
        // Matching uses the name from PptxForm.shapeName; any other name leaves the shape
        // unchanged and records nothing.
        when (PptxForm.shapeName(shape)) {
            "Text Placeholder 3" -> {
                // Both branches add i to coverEdited and store the written text in assigned under
                // (coverPart, i), so the caller's collections change as a side effect.
                coverEdited += i
                assigned[coverPart to i] = coverTitle
                // Only the title branch records its index in titleIndices. If a later shape in the
                // same part has the title name, its index replaces the earlier entry.
                titleIndices[coverPart] = i
                shape = PptxForm.setShapeText(shape, coverTitle)
            }
            "TextBox 5" -> {
                coverEdited += i
                assigned[coverPart to i] = coverDate
                shape = PptxForm.setShapeText(shape, coverDate)
            }
        }
        return shape
    }
}
