package com.ralterel.app

/**
 * Feste Whitelist der Info-Textstile: es werden nur diese Farben/Gewichte
 * angewendet – niemals frei editiertes HTML oder Roh-CSS.
 */
object InfoStyle {

    // Farb-Schlüssel
    const val KEY_WHITE = "white"
    const val KEY_ORANGE = "orange"
    const val KEY_AMBER = "amber"
    const val KEY_SKY = "sky"
    const val KEY_GREEN = "green"

    /** Nur diese Schlüssel sind erlaubt – alles andere fällt auf «white» zurück. */
    val COLOR_KEYS: List<String> = listOf(KEY_WHITE, KEY_ORANGE, KEY_AMBER, KEY_SKY, KEY_GREEN)

    /**
     * The constructor does not check colorKey; only of() clamps it to COLOR_KEYS.
     */
    data class Style(val bold: Boolean, val colorKey: String)

    /** Standardstil. */
    val DEFAULT = Style(bold = false, colorKey = KEY_WHITE)

    /** Erstellt einen Stil; ungültige Farben werden auf «white» geklemmt. */
    fun of(bold: Boolean, colorKey: String?): Style =
        Style(bold = bold, colorKey = if (colorKey != null && colorKey in COLOR_KEYS) colorKey else KEY_WHITE)

    /** Vordergrundfarbe (ARGB) für die Stilvorschau / Bubble-Anwendung. */
    fun argbFor(key: String): Int = when (key) {
        // These literals exceed Int.MAX_VALUE and are Longs; toInt() keeps the low 32 bits, giving
        // an opaque ARGB Int. Keys not matched here, white included, get the default colour.
        KEY_ORANGE -> 0xFFF26B21.toInt()
        KEY_AMBER -> 0xFFFFD54F.toInt()
        KEY_SKY -> 0xFF81D4FA.toInt()
        KEY_GREEN -> 0xFFA5D6A7.toInt()
        else -> 0xFFCDE5D8.toInt()
    }
}
