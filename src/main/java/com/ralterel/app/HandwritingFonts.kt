package com.ralterel.app

/**
 * The curated "Notes (Handwriting)" font list behind the Notes font picker.
 * Pure data + a [byName] lookup.
 */
object HandwritingFonts {

    /** One Notes font choice: the face [name] and a CSS [previewFamily] used to render its label. */
    data class Font(val name: String, val previewFamily: String)

    /** The curated list. */
    val FONTS: List<Font> = listOf(
        Font("Calibri", "sans-serif"),
        Font("Arial", "sans-serif"),
        Font("Times New Roman", "serif"),
        Font("Georgia", "serif"),
        Font("Verdana", "sans-serif"),
        Font("Tahoma", "sans-serif"),
        Font("Trebuchet MS", "sans-serif"),
        Font("Courier New", "monospace"),
    )

    /** The default Notes font (the first entry). */
    val DEFAULT: Font = FONTS.first()

    /** The [Font] for [name], or [DEFAULT] when it isn't a known choice. */
    fun byName(name: String?): Font = FONTS.firstOrNull { it.name == name } ?: DEFAULT
}
