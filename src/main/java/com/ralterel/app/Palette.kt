package com.ralterel.app

data class Palette(
    val primary: Int,
    val tintLight: Int,
    val tintDark: Int,
    val onPrimarySub: Int,
    // Background of the branding/logo header; onHeader is the text colour
    // drawn over it.
    val headerBg: Int = primary,
    val onHeader: Int = 0xFFFFFFFF.toInt(),
) {
    /**
     * Returns tintDark for dark mode and tintLight otherwise.
     */
    fun tint(dark: Boolean): Int = if (dark) tintDark else tintLight
}
