package com.ralterel.app

/**
 * The helpers that the wp08 text transforms (ParaTextTrim, TableCellText, ReferenceNorm,
 * TableDetailNorm, ChangedDescription) call: a paragraph's visible text, a comparison form of a
 * text, and one changed table cell.
 */
object Wp08Understanding {

    /** One cell whose text changed: its column [header], zero-based [row], old and new text. */
    data class Wp08Changed(val header: String, val row: Int, val from: String, val to: String)

    /** The visible text of a docx paragraph or cell. */
    fun wp08ParaText(xml: String): String = AttachFill.paraText(xml)

    /** Lower-case letters and digits only, single-spaced, for comparing texts. */
    fun wp08Norm(s: String): String = CategoryMatch.normaliseText(s)
}
