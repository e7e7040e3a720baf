/*
 * Holds one job entry; period joins from, to and the current flag into one display range, and
 * isBlank checks the text fields and bullets.
 */
package com.ralterel.app

data class CvJob(
    var role: String = "",
    var company: String = "",
    var location: String = "",
    var from: String = "",
    var to: String = "",
    var current: Boolean = false,
    var bullets: List<String> = emptyList()
) {
    /** A single period string, e.g. "2020 – Present". */
    fun period(): String = when {
        from.isBlank() && to.isBlank() && !current -> ""
        // Spaces and dashes are trimmed from both ends, so a blank from gives just "Present",
        // while from "2020" gives "2020 – Present".
        current -> "${from} – Present".trim(' ', '–')
        else -> listOf(from, to).filter { it.isNotBlank() }.joinToString(" – ")
    }
    fun isBlank() = role.isBlank() && company.isBlank() && location.isBlank() &&
        from.isBlank() && to.isBlank() && bullets.all { it.isBlank() }
}
