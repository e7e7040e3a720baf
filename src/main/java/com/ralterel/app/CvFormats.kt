package com.ralterel.app

/** The CV output formats the user can choose from. */
object CvFormats {
    const val EUROPASS = "EUROPASS"
    const val GCC = "GCC"
    const val PROFESSIONAL = "PROFESSIONAL"

    class Info(val key: String, val label: String)

    /**
     * Order matters: info() falls back to index 1, the GCC entry.
     */
    val ALL = listOf(
        Info(EUROPASS, "Europass CV"),
        Info(GCC, "GCC Countries CV"),
        Info(PROFESSIONAL, "Professional CV")
    )

    /** Unknown keys fall back to the GCC format. */
    fun info(key: String?) = ALL.firstOrNull { it.key == key } ?: ALL[1]

    /**
     * Ignores case and surrounding spaces; null, empty or unknown input yields GCC.
     */
    fun normalize(raw: String?): String {
        val s = (raw ?: "").trim().uppercase()
        return ALL.firstOrNull { it.key == s }?.key ?: GCC
    }
}
