package com.ralterel.app

/**
 * Generation-language choices for generated documents.
 */
object DocLangs {
    /** Automatic language selection. */
    const val AUTO = "AUTO"

    /** Fixed languages. */
    const val EN = "EN"
    const val UR = "UR"
    const val AR = "AR"

    val ALL: List<String> = listOf(AUTO, EN, UR, AR)

    /** Normalizes a stored/requested value back to a known token, defaulting to AUTO. */
    fun normalize(raw: String?): String {
        // Case and surrounding spaces are ignored, so " ur " gives "UR". Null, blank or unknown
        // values give AUTO.
        val v = raw?.trim()?.uppercase().orEmpty()
        return if (v in ALL) v else AUTO
    }
}
