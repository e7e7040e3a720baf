package com.ralterel.app

// This file shows part 8 of 10 of the object JsaFill. This part derives the activity
// family from the document's sources and checks text against family and stale words.
// Members used here that are declared in other parts:
//   private fun norm(s: String): String
//   private fun headerMap(list: List<String>): HeaderMap?
//   private fun tagSpans(xml: String, tag: String): List<Span>
//   fun textOf(xml: String): String
//   private fun cellsOf(rowXml: String): List<Span>
//   private fun rowsOf(tableXml: String): List<Span>
//   private fun aiTextOf(doc: GenDocument): String
//   private fun detectHeadings(bodyParas: List<Span>): List<Heading>
//   private fun activityFamily(sources: List<String>, aiText: String): ActivityFamily
//   class ActivityFamily
//   private class Heading
//   class Span
object JsaFill {

    /** Collects the two docx family sources: the paragraph after the "Job Safety Analysis"
     *  title, and the purpose/scope text. Only paragraphs outside top-level tables count. */
    private fun docxFamilySources(docXml: String): List<String> {
        val tables = tagSpans(docXml, "tbl")
        // Top-level tables: those not nested inside another table.
        val tops = tables.filterIndexed { i, t ->
            tables.filterIndexed { j, _ -> j != i }
                .none { t.start > it.start && t.end <= it.end }
        }
        // sources[0] = the paragraph after the "Job Safety Analysis" title.
        val paras = tagSpans(docXml, "p").filter {
            // Paragraphs inside top-level tables, including nested ones, are excluded, so table
            // cells never count as title or purpose text.
            tops.none { t -> it.start > t.start && it.end <= t.end }
        }
        val jsaIdx = paras.indexOfFirst {
            norm(textOf(it.xml)).contains("jobsafetyanalysis")
        }
        // With no title, or a title as the last paragraph, sources[0] is empty.
        val src0 = if (jsaIdx >= 0 && jsaIdx + 1 < paras.size) {
            textOf(paras[jsaIdx + 1].xml)
        } else ""
        // sources[1] = paragraphs under the purpose/scope heading (else the first
        // non-blank paragraph after the one following the title).
        val hs = detectHeadings(paras)
        val purpose = hs.firstOrNull {
            val h = norm(it.title)
            h.contains("purpose") || h.contains("scope")
        }
        val src1 = if (purpose != null) {
            val hsEnd = hs.filter { it.start > purpose.start }
                .minOfOrNull { it.start } ?: docXml.length
            paras.filter { it.start >= purpose.end && it.start < hsEnd }
                .joinToString(" ") { textOf(it.xml) }
        } else {
            // The fallback skips the title and the paragraph used as sources[0], so sources[1]
            // does not repeat it.
            paras.drop(if (jsaIdx >= 0) jsaIdx + 2 else 0)
                .firstOrNull { textOf(it.xml).isNotBlank() }
                ?.let { textOf(it.xml) } ?: ""
        }
        return listOf(src0, src1)
    }

    private fun activityFamilyDocx(docXml: String, doc: GenDocument): ActivityFamily =
        activityFamily(docxFamilySources(docXml), aiTextOf(doc))

    /** Family membership: some family token shares its first 5 chars with a token of at
     *  least 5 chars in one of the units. */
    private fun familyHit(units: List<String>, family: List<String>): Boolean {
        // An empty family never hits.
        if (family.isEmpty()) return false
        for (u in units) {
            for (tok in u.lowercase().split(Regex("[^a-z0-9]+"))) {
                if (tok.length >= 5) {
                    for (f in family) {
                        // Family tokens under 5 chars can never equal a 5-char prefix. Example:
                        // "scaffolding" and "scaffold" share "scaff".
                        if (tok.take(5) == f.take(5)) return true
                    }
                }
            }
        }
        return false
    }

    /** True when at least two distinct family tokens, or at least two units, match. */
    private fun isOldActivity(
        units: List<String>,
        fam: List<String>
    ): Boolean {
        // Count how many units mention at least one family token.
        val seen = mutableSetOf<String>()
        var sentencesWithHit = 0
        for (u in units) {
            val tokens = u.lowercase().split(Regex("[^a-z0-9]+"))
            var unitHit = false
            for (t in fam) {
                // Unlike familyHit, there is no length floor. Family "weld" matches "welding" by
                // prefix.
                if (tokens.any { it == t || it.startsWith(t) }) {
                    seen.add(t)
                    unitHit = true
                }
            }
            if (unitHit) sentencesWithHit++
        }
        // One unit naming two family tokens counts, as do two units naming the same token.
        return seen.size >= 2 || sentencesWithHit >= 2
    }

    /** First table with at least two rows whose first row is a recognised header. */
    private fun jsaTableSpanDocx(tbls: List<Span>): Span? =
        tbls.firstOrNull { t ->
            val r = rowsOf(t.xml)
            // Two rows are needed so the header is followed by at least one data row.
            r.size >= 2 && headerMap(cellsOf(r[0].xml).map { textOf(it.xml).trim() }) != null
        }

    /** True when the template has a word of at least 6 chars that neither occurs in the
     *  AI text nor shares its first 6 chars with any AI word. */
    private fun hasStaleWords(template: String, aiText: String): Boolean {
        val w = (" " + aiText.lowercase() + " ")
        val toks = w.split(Regex("[^a-z0-9]+")).filter { it.isNotEmpty() }.toSet()
        val cand = template.lowercase().split(Regex("[^a-z0-9]+"))
            .filter { it.length >= 6 }.distinct()
        // A substring anywhere counts, e.g. "scaffold" in "scaffolding". "excavation" is not stale
        // if the AI text has "excavate", since both start with "excava".
        return cand.any { t -> w.contains(t).not() && toks.none { it.startsWith(t.take(6)) } }
    }
}
