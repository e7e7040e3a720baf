package com.ralterel.app

/**
 * The user-facing presentation: the colour theme + light/dark mode, the app
 * language, the separate speech language, the interface preset and the icon
 * style and colour.
 *
 * [voiceLang] is the language the observation form speaks. "auto" means
 * "follow the interface language" ([lang]).
 *
 * Missing or unknown values fall back to the stock green/light/English look.
 */
data class UiSettings(
    val lang: String = "en",
    val theme: String = "green",
    val bgMode: String = "light",
    val voiceLang: String = "auto",
    val iface: String = "ocean",
    val iconStyle: String = "duo",
    val iconColor: String = "theme"
) {
    /** JSON-shaped form of these settings. */
    fun toMap(): Map<String, Any?> = linkedMapOf(
        "lang" to lang,
        "theme" to theme,
        "bgMode" to bgMode,
        "voiceLang" to voiceLang,
        "iface" to iface,
        "iconStyle" to iconStyle,
        "iconColor" to iconColor
    )

    /**
     * The background mode actually painted: the "midnight" interface is
     * always dark, every other one uses [bgMode].
     */
    fun effectiveBgMode(): String = if (iface == "midnight") "dark" else bgMode

    /**
     * The language the observation form speaks: the chosen voice language
     * when one is set, otherwise the interface language.
     */
    fun effectiveVoiceLang(): String =
        if (voiceLang == "auto") lang else I18n.normalize(voiceLang)

    /**
     * Every normaliser maps null or an unrecognised value to the same default as the constructor.
     */
    companion object {
        /** The interface presets. */
        val INTERFACES = listOf("ocean", "emerald", "sunset", "royal", "midnight", "desert")

        /** Icon looks. */
        val ICON_STYLES = listOf("outline", "filled", "duo")

        /**
         * Icon colour choices: "theme" follows the palette accent, the others
         * pin every icon to one colour.
         */
        val ICON_COLORS = listOf("theme", "green", "blue", "amber", "red", "violet")

        /**
         * Coerce any stored/parsed value into one the app understands, so an
         * unknown value falls back to a default.
         */
        fun normalizeTheme(t: String?): String =
            if (t == null || t !in listOf("green", "navy", "slate", "sand", "teal", "indigo")) "green" else t

        // Only the exact string "dark" is kept. Null, "Dark" or any other value becomes "light".
        fun normalizeBg(m: String?): String =
            if (m == "dark") "dark" else "light"

        fun normalizeIface(v: String?): String =
            if (v == null || v !in INTERFACES) "ocean" else v

        fun normalizeIconStyle(v: String?): String =
            if (v == null || v !in ICON_STYLES) "duo" else v

        fun normalizeIconColor(v: String?): String =
            if (v == null || v !in ICON_COLORS) "theme" else v

        /**
         * The accent colour pinned for a fixed-colour pick, or null for
         * "theme" (and anything unknown).
         */
        fun iconAccent(key: String): Int? = when (key) {
            "green" -> 0xFF0C8A4A.toInt()
            "blue" -> 0xFF2470D8.toInt()
            "amber" -> 0xFFD88A10.toInt()
            "red" -> 0xFFD84A3A.toInt()
            "violet" -> 0xFF7A4FD0.toInt()
            else -> null
        }

        /**
         * Build from the parsed JSON map, keeping safe defaults for anything
         * missing or unknown.
         */
        fun fromMap(m: Map<String, Any?>): UiSettings {
            val lang = I18n.normalize(MiniJson.str(m["lang"]))
            val theme = normalizeTheme(MiniJson.str(m["theme"]))
            // The stored mode stays as chosen even under "midnight". effectiveBgMode overrides it
            // only when painting, so the choice returns after leaving that interface.
            val bg = normalizeBg(MiniJson.str(m["bgMode"]))
            val voice = MiniJson.str(m["voiceLang"])?.let {
                // "auto" is kept verbatim instead of going through I18n.normalize, because
                // effectiveVoiceLang checks for that exact string.
                if (it == "auto") "auto" else I18n.normalize(it)
            } ?: "auto"
            val iface = normalizeIface(MiniJson.str(m["iface"]))
            val iconStyle = normalizeIconStyle(MiniJson.str(m["iconStyle"]))
            val iconColor = normalizeIconColor(MiniJson.str(m["iconColor"]))
            // Arguments are positional and must follow the constructor's parameter order. Swapping
            // two String fields here would still compile.
            return UiSettings(lang, theme, bg, voice, iface, iconStyle, iconColor)
        }
    }
}
