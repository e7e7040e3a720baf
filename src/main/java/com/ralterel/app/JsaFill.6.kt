package com.ralterel.app

import kotlin.text.RegexOption

/** Set-driven JSA placement: headings from hazards, CONTROLS (not hazards) to Elimination/
 *  Engineering/Work Practices/PPE by keyword, doc-grounded. No manual/TB invented. */
object JsaFill {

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

    private fun warnText(warnings: List<String>): String = when {
        warnings.isEmpty() ->
            "Note: No manual or technical bulletin was retrieved, so the methods used the Job Information you supplied."
        // Either phrase replaces all warnings with one fixed message. Any other warnings are
        // joined with spaces.
        warnings.any { it.contains("No relevant manual") || it.contains("None of the retrieved reference") } ->
            "Warning: No manual or technical bulletin could be found for these controls \u2014 review through normal routine checks."
        else -> warnings.joinToString(" ")
    }

    /** Headings of the sections of a pasted JSA workbook whose text is flagged for the activity
     *  family (or, for an unknown family, as an old activity); the whole body is checked when
     *  no numbered section headings exist. */
    private fun topicViolationsXlsx(bytes: ByteArray, doc: GenDocument, family: ActivityFamily): List<String> {
        val zip = TemplateReport.unzip(bytes)
        // Only the first worksheet entry found is read. With no worksheet, nothing is flagged.
        val name = zip.keys.firstOrNull { it.matches(Regex("xl/worksheets/sheet\\d+\\.xml")) } ?: return emptyList()
        val xml = zip[name]?.toString(Charsets.UTF_8) ?: return emptyList()
        val shared = ArrayList<String>()
        // Shared strings are indexed in <si> order, and the runs inside one <si> are joined into a
        // single string.
        zip["xl/sharedStrings.xml"]?.toString(Charsets.UTF_8)?.let { sx ->
            Regex("<si>(.*?)</si>", RegexOption.DOT_MATCHES_ALL).findAll(sx).forEach { si ->
                shared.add(Regex("<t[^>]*>([^<]*)</t>").findAll(si.value).joinToString("") { it.groupValues[1] })
            }
        }
        val rowRe = Regex("<row[^>]*>.*?</row>", RegexOption.DOT_MATCHES_ALL)
        // Self-closing cells are matched too, so they count as empty strings instead of being
        // dropped from the row.
        val cellRe = Regex("<c[^>]*?(?:/>|>.*?</c>)", RegexOption.DOT_MATCHES_ALL)
        val rows = rowRe.findAll(xml).map { r ->
            cellRe.findAll(r.value).map { cellText(shared, it.value) }.toList()
        }.toList()
        if (rows.isEmpty()) return emptyList()
        val markers = oldActivityMarkers(rows.flatten().joinToString(" "), aiTextOf(doc))
        fun violates(body: List<String>) = if (family.known) familyHit(body, family.words) else isOldActivity(body, markers)

        val numbered = Regex("^\\d+[\\.\\)]\\s+\\S")

        val headerIdx = rows.indices.firstOrNull { headerMap(rows[it]) != null }
        // The header row's table runs until the next numbered heading
        val rallEnd = if (headerIdx == null) rows.size else {
            (headerIdx + 1 until rows.size).firstOrNull { numbered.containsMatchIn(rows[it].firstOrNull().orEmpty()) } ?: rows.size
        }
        val flagged = ArrayList<String>()
        val headings = rows.indices.filter { numbered.containsMatchIn(rows[it].firstOrNull().orEmpty()) }
        if (headings.isNotEmpty()) {
            headings.forEachIndexed { k, s ->
                val e = if (k + 1 < headings.size) headings[k + 1] else rows.size
                // Skips any section overlapping the header table (headerIdx until rallEnd), so the
                // header table is never checked as a section.
                if (headerIdx != null && s < rallEnd && e > headerIdx) return@forEachIndexed
                if (violates(rows.subList(s, e).map { it.joinToString(" ") })) flagged.add(rows[s].firstOrNull().orEmpty())
            }
        } else {
            val titleIdx = rows.indexOfFirst { row -> row.any { norm(it).contains("jobsafetyanalysis") } }
            // The title row, the row after it and the header table's rows are left out of the body
            // check.
            val body = rows.filterIndexed { i, _ ->
                i != titleIdx && (titleIdx < 0 || i != titleIdx + 1) &&
                    (headerIdx == null || i < headerIdx || i >= rallEnd)
            }.map { it.joinToString(" ") }
            if (violates(body)) flagged.add("Body (no section headings detected)")
        }
        return flagged
    }

    private fun cellText(shared: ArrayList<String>, c: String): String {
        val attr = c.substringBefore(">")
        // Only shared-string, formula-string and inline-string cells give text; numeric, boolean
        // and untyped cells read as empty.
        val t = Regex("""t="([a-zA-Z]+)"""").find(attr)?.groupValues?.get(1) ?: ""
        return when (t) {
            "s" -> Regex("<v>(\\d+)</v>").find(c)?.groupValues?.get(1)?.toIntOrNull()?.let { shared.getOrNull(it) } ?: ""
            "str" -> Regex("<v>([^<]*)</v>").find(c)?.groupValues?.get(1) ?: ""
            "inlineStr" -> Regex("<t[^>]*>([^<]*)</t>").find(c)?.groupValues?.get(1) ?: ""
            else -> ""
        }
    }

    fun fillDocx(
        template: ByteArray,
        fields: List<Pair<String, String>>,
        table: GenTable?,
    ): Result = fillDocxImpl(template, fields, table, null, "")

    fun fillDocx(
        template: ByteArray,
        fields: List<Pair<String, String>>,
        doc: GenDocument,
        activity: String = "",
    ): Result = fillDocxImpl(template, fields, jsaTableOf(doc), doc, activity)
}
