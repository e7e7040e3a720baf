/*
 * Rewrites a shape's text from a map keyed by shape index, using PptxForm.setShapeText.
 */
package com.ralterel.app

import com.ralterel.app.HouseFill.PptxForm

private class AssignmentShapeEditor(
    private val assignment: HashMap<Int, String>,
) : (Int, String) -> String {
    override fun invoke(i: Int, first: String): String {
        // An index with no map entry returns the shape XML unchanged.
        val text = assignment[i] ?: return first
        return PptxForm.setShapeText(first, text)
    }
}
