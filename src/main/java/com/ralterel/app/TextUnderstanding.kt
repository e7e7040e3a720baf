package com.ralterel.app

/**
 * The helpers that the text transforms (ParaTextTrim, TableCellText, ReferenceNorm,
 * TableDetailNorm, ChangedDescription) call: a paragraph's visible text, a comparison form of a
 * text, and one changed table cell.
 */
object TextUnderstanding {

    /** One cell whose text changed: its column [header], zero-based [row], old and new text. */
    data class ChangedCell(val header: String, val row: Int, val from: String, val to: String)

    /** The visible text of a docx paragraph or cell. */
    fun paraText(xml: String): String = AttachFill.paraText(xml)

    /** Lower-case letters and digits only, single-spaced, for comparing texts. */
    fun norm(s: String): String = CategoryMatch.normaliseText(s)
}
