package com.ralterel.app

import java.util.Locale

/*
 * Decides whether two template field lines say the same thing, even when their VALUE is
 * worded differently.
 *
 * Two lines match only when they are the same FIELD and the same VALUE. Matching on the
 * field label alone is not enough.
 */
object CampaignFieldLines {

    // Accepts both the long label ("Project name", "Company name") and the short one
    // ("Project", "Company") -- they are one field.
    fun familyOf(label: String): String? = when (label.lowercase().filter { it.isLetterOrDigit() }) {
        "date" -> "date"
        "project", "projectname" -> "project"
        "company", "companyname" -> "company"
        "location" -> "location"
        else -> null
    }

    private val MONTHS = mapOf(
        "jan" to 1, "january" to 1, "feb" to 2, "february" to 2, "mar" to 3, "march" to 3,
        "apr" to 4, "april" to 4, "may" to 5, "jun" to 6, "june" to 6, "jul" to 7, "july" to 7,
        "aug" to 8, "august" to 8, "sep" to 9, "sept" to 9, "september" to 9, "oct" to 10,
        "october" to 10, "nov" to 11, "november" to 11, "dec" to 12, "december" to 12
    )

    private val ISO_RE = Regex("""^(\d{4})-(\d{2})-(\d{2})$""")
    private val DAY_MONTH_YEAR_RE = Regex("""^(\d{1,2})\s+([A-Za-z]+)\s+(\d{4})$""")
    private val DAY_MONTH_SHORT_YEAR_RE = Regex("""^(\d{1,2})-([A-Za-z]{3,9})-(\d{2})$""")
    private val NUMERIC_RE = Regex("""^(\d{1,2})\s*[/\-.]\s*(\d{1,2})\s*[/\-.]\s*(\d{4})$""")

    /*
     * The same DAY in any supported format normalises to one ISO-style key -- "31 JAN 2001",
     * "31-JAN-01", "31-01-2001", "31/1/2001" and "2001-01-31" all compare equal. A value
     * that is not a recognised date gets null, and the caller falls back to comparing only
     * its letters and digits.
     */
    fun dayKey(value: String): String? {
        // Commas and repeated spaces are removed first, so "31 Jan, 2001" and "31  Jan 2001" still
        // match the day-month-year pattern.
        val s = value.trim().replace(",", "").replace(Regex("\\s+"), " ").trim()

        // ISO input is kept exactly as written, so its digits become the key without a range
        // check.
        ISO_RE.matchEntire(s)?.let { return "d:${it.groupValues[1]}-${it.groupValues[2]}-${it.groupValues[3]}" }

        DAY_MONTH_YEAR_RE.matchEntire(s)?.let { m ->
            val month = MONTHS[m.groupValues[2].lowercase()] ?: return null
            return "d:%s-%02d-%02d".format(m.groupValues[3], month, m.groupValues[1].toInt())
        }

        DAY_MONTH_SHORT_YEAR_RE.matchEntire(s)?.let { m ->
            val month = MONTHS[m.groupValues[2].lowercase()] ?: return null
            // A two-digit year is always placed in the 2000s: "31-JAN-01" gives "d:2001-01-31".
            return "d:20%s-%02d-%02d".format(m.groupValues[3], month, m.groupValues[1].toInt())
        }

        // All-numeric entries are read DAY-first.
        NUMERIC_RE.matchEntire(s)?.let { m ->
            return "d:%s-%02d-%02d".format(m.groupValues[3], m.groupValues[2].toInt(), m.groupValues[1].toInt())
        }

        return null
    }

    fun normValue(family: String, value: String): String {
        // The x: prefix keeps an unparsed date from ever equalling a parsed d: key.
        if (family == "date") return dayKey(value) ?: ("x:" + value.lowercase().filter { it.isLetterOrDigit() })
        return value.lowercase().filter { it.isLetterOrDigit() }
    }

    /** The canonical identity of a field+value, or null when the label is not a known field or the value is blank. */
    fun keyOf(label: String, value: String): String? {
        val family = familyOf(label) ?: return null
        if (value.isBlank()) return null
        // For example, ("Project name", "Tower A") gives "project|towera".
        return "$family|${normValue(family, value)}"
    }

    /** Keep the FIRST line of each canonical field+value and drop later equivalent ones. */
    fun dedupePairs(pairs: List<Pair<String, String>>): List<Pair<String, String>> {
        val seen = HashSet<String>()
        // Pairs with no key are always kept; add returns false for a repeated key.
        return pairs.filter { (label, value) -> val key = keyOf(label, value); key == null || seen.add(key) }
    }

    /**
     * The label ends at the first colon, so "Date: 12:30" keeps "12:30" as its value.
     */
    private val FIELD_LINE_RE = Regex("""^([^:]+):\s*(.+)$""")

    /** Remove later equivalent field lines from pasted template text. Non-field lines stay. */
    fun dedupeLines(text: String): String {
        val seen = HashSet<String>()
        // Trimming only affects matching; each kept line is joined back unchanged, including any
        // trailing "\r".
        return text.split("\n").filter { line ->
            val m = FIELD_LINE_RE.matchEntire(line.trim())
            val key = m?.let { keyOf(it.groupValues[1], it.groupValues[2]) }
            key == null || seen.add(key)
        }.joinToString("\n")
    }

    /** Drop every field line whose key is in knownKeys. */
    fun stripKnownLines(text: String, knownKeys: Set<String>): String =
        text.split("\n").filter { line ->
            val m = FIELD_LINE_RE.matchEntire(line.trim())
            val key = m?.let { keyOf(it.groupValues[1], it.groupValues[2]) }
            key == null || key !in knownKeys
        }.joinToString("\n")

}
