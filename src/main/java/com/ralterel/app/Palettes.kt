/*
 * Chooses a colour palette by interface name. The name first passes through
 * UiSettings.normalizeIface, and the result picks one of six named palettes. Any other value falls
 * back to the same colours as ocean. Only midnight sets onHeader; every other palette keeps the
 * Palette default.
 */
package com.ralterel.app

object Palettes {
    /**
     * A fixed colour kept apart from the palettes; forInterface never reads it.
     */
    const val ACCENT = 0xFFF26B21.toInt()
    /**
     * Matching is exact on the normalized string, so each name must appear here in the form
     * normalizeIface returns. Each call builds a new Palette.
     */
    fun forInterface(iface: String): Palette = when (UiSettings.normalizeIface(iface)) {
        "ocean" -> Palette(
            primary = 0xFF0E7490.toInt(), tintLight = 0xFFE0F2F7.toInt(), tintDark = 0xFF12333D.toInt(), onPrimarySub = 0xFFD6EEF5.toInt(),
            headerBg = 0xFF0B3D66.toInt(),
        )
        "emerald" -> Palette(
            primary = 0xFF059669.toInt(), tintLight = 0xFFDCFCE7.toInt(), tintDark = 0xFF123B2A.toInt(), onPrimarySub = 0xFFD9F5E5.toInt(),
            headerBg = 0xFF065F46.toInt(),
        )
        "sunset" -> Palette(
            primary = 0xFFEA580C.toInt(), tintLight = 0xFFFFEDD5.toInt(), tintDark = 0xFF3A2410.toInt(), onPrimarySub = 0xFFFFF6EB.toInt(),
            headerBg = 0xFFC2410C.toInt(),
        )
        "royal" -> Palette(
            primary = 0xFF6D28D9.toInt(), tintLight = 0xFFEDE9FE.toInt(), tintDark = 0xFF241B4D.toInt(), onPrimarySub = 0xFFE4DEFF.toInt(),
            headerBg = 0xFF3730A3.toInt(),
        )
        "midnight" -> Palette(
            primary = 0xFF38BDF8.toInt(), tintLight = 0xFF0C2B3D.toInt(), tintDark = 0xFF1E293B.toInt(), onPrimarySub = 0xFFBFE9FB.toInt(),
            // Dark navy header behind the logo, with light text over it.
            headerBg = 0xFF0B1220.toInt(),
            onHeader = 0xFFE2E8F0.toInt(),
        )
        "desert" -> Palette(
            primary = 0xFF0F766E.toInt(), tintLight = 0xFFFEF3C7.toInt(), tintDark = 0xFF3A2E18.toInt(), onPrimarySub = 0xFFFAF0DC.toInt(),
            headerBg = 0xFF8A5A1D.toInt(),
        )
        else -> Palette(
            primary = 0xFF0E7490.toInt(), tintLight = 0xFFE0F2F7.toInt(), tintDark = 0xFF12333D.toInt(), onPrimarySub = 0xFFD6EEF5.toInt(),
            headerBg = 0xFF0B3D66.toInt(),
        )
    }
}
