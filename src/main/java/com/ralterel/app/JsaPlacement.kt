/*
 * Holds the result types a JSA placement produces and turns a list of reference warnings into one
 * note string. Result keeps the filled field values in insertion order beside the placed entries,
 * the unplaced heading and control pairs, and any topic violations, which default to empty.
 */
package com.ralterel.app

/** Set-driven JSA placement: headings from hazards, CONTROLS (not hazards) to Elimination/
 *  Engineering/Work Practices/PPE by keyword, doc-grounded. No manual/TB invented. */
object JsaPlacement {

    private data class ActivityFamily(val known: Boolean, val words: Set<String>)

    data class Placed(val field: String, val value: String, val detail: String, val control: Boolean)
    data class Unplaced(val heading: String, val control: String)
    data class Result(
        val filled: LinkedHashMap<String, String>,
        val placed: List<Placed>,
        val unplaced: List<Unplaced>,
        val topicViolations: List<String> = emptyList(),
    )

    private const val PLACEABLE = 19

    /**
     * An empty list yields the note that the Job Information was used. A list holding "No relevant
     * manual for X" and "Y" yields only the fixed warning, and Y is dropped.
     */
    private fun warnText(warnings: List<String>): String = when {
        warnings.isEmpty() ->
            "Note: No manual or technical bulletin was retrieved, so the methods used the Job Information you supplied."
        // Either phrase replaces all warnings with one fixed message. Any other warnings are
        // joined with spaces.
        warnings.any { it.contains("No relevant manual") || it.contains("None of the retrieved reference") } ->
            "Warning: No manual or technical bulletin could be found for these controls \u2014 review through normal routine checks."
        else -> warnings.joinToString(" ")
    }
}
