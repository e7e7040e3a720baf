package com.ralterel.app

/**
 * Layout rules applied to the DOCX word/document.xml part so the exported
 * report paginates sensibly.
 *
 * 1. **Headings keep with what follows.** Every non-empty Heading1
 *    paragraph (other than a "Table of contents" title) gets
 *    `<w:keepNext/>` and `<w:keepLines/>`; every top-level table gets
 *    `<w:keepNext/>` on the last non-blank paragraph above it.
 *
 * 2. **Needless page jumps are removed.** Section breaks that would force a
 *    fresh page without reason are demoted from `nextPage` to `continuous`,
 *    blank break paragraphs are dropped, and blank paragraphs after the last
 *    content are removed, their section properties folded into the body's
 *    final `<w:sectPr>`.
 *
 * Implemented as a string pass over the XML rather than through a DOM.
 */
object DocxPagination {

    private data class Span(val start: Int, val end: Int, val xml: String)

    private fun tagSpans(xml: String, tag: String): List<Span> {
        /**
         * Matches only opening tags: `\b` stops `<w:p` from matching `<w:pPr`, and the lookbehind
         * rejects `<w:p/>`.
         */
        val open = Regex("<w:$tag\\b[^>]*?(?<!/)>")
        val close = "</w:$tag>"
        val selfClosing = Regex("<w:$tag\\b[^>]*/>")
        val out = mutableListOf<Span>()
        var i = 0
        var depth = 0
        var spanStart = -1
        while (i < xml.length) {
            val o = open.find(xml, i)
            val c = xml.indexOf(close, i)
            if (o == null && c < 0) break
            if (o != null && (c < 0 || o.range.first < c)) {
                if (selfClosing.matchAt(xml, o.range.first) == null) {
                    if (depth == 0) spanStart = o.range.first
                    depth++
                }
                i = o.range.last + 1
            } else {
                // Depth counting makes a nested tag of the same name part of its outer span, so
                // only outermost spans are returned. A close with no open is ignored, and an open
                // never closed yields no span.
                if (depth > 0 && --depth == 0 && spanStart >= 0) {
                    // The end offset is exclusive, past `</w:tag>`, so the span can be passed
                    // straight to substring or an Edit.
                    out += Span(spanStart, c + close.length, xml.substring(spanStart, c + close.length))
                    spanStart = -1
                }
                i = c + close.length
            }
        }
        return out
    }

    private fun textOf(xml: String): String =
        Regex("<w:t[^>]*>([^<]*)</w:t>").findAll(xml).joinToString("") { it.groupValues[1] }

    private fun pStyleOf(paraXml: String): String =
        Regex("""<w:pStyle w:val="([^"]+)"""").find(paraXml)?.groupValues?.get(1).orEmpty()

    /**
     * "Table of Contents:" becomes "tableofcontents".
     */
    private fun norm(s: String): String = s.lowercase().replace(Regex("\\s+"), "").trimEnd(':')

    /** Ordered text replacements applied right-to-left so earlier offsets hold. */
    private fun applyEdits(xml: String, edits: List<Edit>): String =
        edits.sortedWith(compareByDescending<Edit> { it.start }.thenBy { it.end }).fold(xml) { acc, e ->
            acc.substring(0, e.start) + e.replacement + acc.substring(e.end)
        }

    private data class Edit(val start: Int, val end: Int, val replacement: String)

    /** Outermost w:tbl spans only (tables nested in cells stay inside their parent). */
    private fun topLevelTables(xml: String): List<Span> {
        val tables = tagSpans(xml, "tbl")
        val paras = tagSpans(xml, "p")
        return tables.filterIndexed { idx, t ->
            // Not contained in any paragraph and not nested in another table.
            paras.none { t.start > it.start && t.end <= it.end } &&
                tables.filterIndexed { i, _ -> i != idx }.none { t.start > it.start && t.end <= it.end }
        }
    }

    /**
     * Ensure a paragraph's `<w:pPr>` carries `<w:keepNext/>` (and optionally
     * `<w:keepLines/>`), inserted in OOXML element order. No-op when present.
     */
    private fun withKeepProps(paraXml: String, keepLines: Boolean): String {
        val hasNext = paraXml.contains("<w:keepNext")
        val hasLines = paraXml.contains("<w:keepLines")
        // Nothing is missing, so the paragraph is returned unchanged and callers can detect no-op
        // by equality.
        if (hasNext && (!keepLines || hasLines)) return paraXml
        val add = buildString {
            if (!hasNext) append("<w:keepNext/>")
            if (keepLines && !hasLines) append("<w:keepLines/>")
        }
        // Only an attribute-free `<w:pPr>` is recognised.
        val pPr = Regex("<w:pPr>.*?</w:pPr>", RegexOption.DOT_MATCHES_ALL).find(paraXml)
        if (pPr == null) {
            // A paragraph with no pPr gets a new pPr right after its opening tag, which is where
            // pPr must go.
            val open = Regex("<w:p(\\s[^>]*)?>").find(paraXml) ?: return paraXml
            val body = paraXml.substring(0, open.range.last + 1)
            return body + "<w:pPr>${add}</w:pPr>" + paraXml.substring(open.range.last + 1)
        }
        val block = pPr.value
        // <w:pStyle> first, then keepNext/keepLines immediately (they must
        // precede <w:spacing>, <w:ind> etc. in OOXML's pPr sequence).
        val pStyle = Regex("<w:pStyle[^>]*/>").find(block)
        val keepNext = Regex("<w:keepNext[^>]*/>").find(block)
        val cut = keepNext?.range?.last?.plus(1) ?: pStyle?.range?.last?.plus(1) ?: "<w:pPr>".length
        val newBlock = block.substring(0, cut) + add + block.substring(cut)
        return paraXml.substring(0, pPr.range.first) + newBlock + paraXml.substring(pPr.range.last + 1)
    }

    /**
     * Remove any `<w:sectPr>…</w:sectPr>` from a paragraph's XML.
     */
    fun stripSectPr(paraXml: String): String =
        paraXml.replace(Regex("<w:sectPr(?:\\s[^>]*)?>.*?</w:sectPr>", RegexOption.DOT_MATCHES_ALL), "")

    /**
     * Convert a paragraph's section break from a hard `nextPage` to
     * `continuous`, so content flows inline on its page. Demotes an existing
     * `<w:type>`, or inserts a continuous type before `<w:pgSz>` when none is
     * present. Returns the rewritten paragraph, or null to leave it untouched.
     */
    private fun demoteBreak(paraXml: String): String? {
        val sect = Regex("<w:sectPr(?:\\s[^>]*)?>(.*?)</w:sectPr>", RegexOption.DOT_MATCHES_ALL)
        val m = sect.find(paraXml) ?: return null
        val inner = m.groupValues[1]
        val typeVal = Regex("""<w:type w:val="([^"]*)"""").find(inner)?.groupValues?.get(1)
        // evenPage and oddPage breaks are kept because they are not plain page jumps.
        if (typeVal != null && typeVal != "nextPage") return null // continuous/evenPage/oddPage: not a page-jump
        val newInner = when {
            inner.contains("<w:type") ->
                inner.replace(Regex("""<w:type w:val="[^"]*""""), """<w:type w:val="continuous"""")
            // No type element: add continuous before <w:pgSz> to keep element order.
            inner.contains("<w:pgSz") -> inner.replace("<w:pgSz", "<w:type w:val=\"continuous\"/><w:pgSz")
            else -> return null
        }
        val newPara = paraXml.replace(m.value, m.value.replace(inner, newInner))
        // Null signals no change, so callers never record a no-op rewrite.
        return if (newPara != paraXml) newPara else null
    }

    /**
     * Run both layout passes over word/document.xml content and return the
     * rewritten XML.
     */
    fun paginationPass(xml: String): String {
        val tables = topLevelTables(xml)
        val allParas = tagSpans(xml, "p")
        val paras = allParas.filter { p ->
            tables.none { t -> p.start > t.start && p.end <= t.end } // not inside a table cell
        }
        // Pending replacements keyed by paragraph start, so passes compose.
        val pending = linkedMapOf<Int, Pair<Span, String>>() // start → (orig, newXml)

        // ── Rule 1: headings keep with what follows ──
        for (p in paras) {
            if (pStyleOf(p.xml).equals("Heading1", ignoreCase = true) &&
                textOf(p.xml).trim().isNotEmpty() && norm(textOf(p.xml)) != "tableofcontents"
            ) {
                val n = withKeepProps(p.xml, keepLines = true)
                if (n != p.xml) pending[p.start] = p to n
            }
        }
        // Table keeps with the paragraph directly above it.
        for (t in tables) {
            val prev = paras.filter { it.end <= t.start && textOf(it.xml).isNotBlank() }
                .maxByOrNull { it.start } ?: continue
            // Starts from the Rule 1 rewrite, if there is one, so a heading that is already
            // keepNext is not edited twice and the two passes compose.
            val n = withKeepProps(pending[prev.start]?.second ?: prev.xml, keepLines = false)
            if (n != prev.xml) pending[prev.start] = prev to n
        }

        // ── Rule 2: remove needless page jumps ──
        // Whole-span edits (deletions, final body sectPr) kept apart from the pending map.
        val edits = mutableListOf<Edit>()

        // A section break after a keepNext paragraph, with no table between
        // them and no content before the next table, flows inline: a blank
        // break paragraph is dropped, otherwise its break is demoted.
        for (p in paras) {
            if (!p.xml.contains("<w:sectPr")) continue
            val prev = paras.filter { it.end <= p.start && textOf(it.xml).isNotBlank() }
                .maxByOrNull { it.start } ?: continue
            val prevXml = pending[prev.start]?.second ?: prev.xml
            if (!prevXml.contains("<w:keepNext")) continue
            // A table between the kept paragraph and the break already separates them, so the
            // break stays.
            if (tables.any { it.start >= prev.end && it.end <= p.start }) continue
            // With no table anywhere after the break, this rule leaves the break alone.
            val nextTable = tables.filter { it.start >= p.end }.minByOrNull { it.start } ?: continue
            val between = paras.filter {
                it.start >= p.end && it.end <= nextTable.start && textOf(it.xml).isNotBlank()
            }
            if (between.isEmpty()) {
                if (textOf(p.xml).isBlank()) {
                    // The paragraph is being deleted, so any pending rewrite of the same span is
                    // dropped to keep edits from overlapping.
                    pending.remove(p.start)
                    edits += Edit(p.start, p.end, "")
                } else {
                    val cur = pending[p.start]?.second ?: p.xml
                    val n = demoteBreak(cur)
                    if (n != null && n != cur) pending[p.start] = p to n
                }
            }
        }

        // Section breaks inside a numbered sequence ("1.", "2." …) are
        // demoted so the sequence is not split by forced page jumps.
        val numbered = Regex("^\\s*\\d+\\.")
        for (p in paras) {
            // Paragraphs already rewritten or deleted by the rule above are skipped.
            if (!p.xml.contains("<w:sectPr") || pending.containsKey(p.start)) continue
            if (edits.any { it.start == p.start }) continue
            val next = paras.filter { it.start >= p.end && textOf(it.xml).isNotBlank() }
                .minByOrNull { it.start }
            val selfNumbered = numbered.containsMatchIn(textOf(p.xml).trim())
            // For the last content paragraph, the break is demoted only if that paragraph is
            // numbered itself and no table follows it.
            if (next == null) {
                if (!selfNumbered) continue
                if (tables.any { it.start >= p.end }) continue
            } else {
                // The next content must continue the sequence, e.g. "3. Hazards", but a numbered
                // Heading1 starts a new part and keeps its break.
                if (!numbered.containsMatchIn(textOf(next.xml).trim()) ||
                    pStyleOf(next.xml).equals("Heading1", ignoreCase = true)
                ) continue
                if (tables.any { it.start >= p.end && it.end <= next.start }) continue
                val prev = paras.filter { it.end <= p.start && textOf(it.xml).isNotBlank() }
                    .maxByOrNull { it.start }
                val prevNumbered = prev != null && numbered.containsMatchIn(textOf(prev.xml).trim())
                if (!selfNumbered && !prevNumbered) continue
            }
            val cur = pending[p.start]?.second ?: p.xml
            val n = demoteBreak(cur)
            if (n != null && n != cur) pending[p.start] = p to n
        }

        // Blank paragraphs after the last content are dropped; a sectPr
        // carried by one of them is folded (minus its type) into the body's
        // final sectPr, or demoted when the body has none.
        val lastContent = paras.filter {
            textOf(it.xml).isNotBlank() || it.xml.contains("<w:drawing") || it.xml.contains("<w:pict")
        }.maxByOrNull { it.start }
            ?: allParas.filter { textOf(it.xml).isNotBlank() }.maxByOrNull { it.start }
        if (lastContent != null) {
            val trailing = paras.filter { it.start >= lastContent.end && textOf(it.xml).isBlank() }
            val bodyEnd = xml.lastIndexOf("</w:body>")
            // The body-level sectPr sits between the last `</w:p>` and `</w:body>`. Match offsets
            // are relative to that substring, so lastParaEnd is added back.
            val lastParaEnd = if (bodyEnd >= 0) xml.lastIndexOf("</w:p>", bodyEnd) else -1
            val bodySect: Pair<Int, Int>? = if (bodyEnd >= 0 && lastParaEnd >= 0) {
                Regex("<w:sectPr(?:\\s[^>]*)?>.*?</w:sectPr>", RegexOption.DOT_MATCHES_ALL)
                    .find(xml.substring(lastParaEnd, bodyEnd))
                    ?.let { (it.range.first + lastParaEnd) to (lastParaEnd + it.range.last + 1) }
            } else {
                null
            }
            val trailingSect = trailing.firstOrNull { it.xml.contains("<w:sectPr") }
            if (trailingSect != null && bodySect != null) {
                val m = Regex("<w:sectPr(?:\\s[^>]*)?>(.*?)</w:sectPr>", RegexOption.DOT_MATCHES_ALL)
                    .find(trailingSect.xml)
                if (m != null) {
                    // The type is removed so the folded section takes the default start. Only the
                    // first trailing sectPr is folded.
                    val inner = m.groupValues[1].replace(Regex("<w:type[^>]*/>"), "")
                    val (sectStart, sectEnd) = bodySect
                    val old = xml.substring(sectStart, sectEnd)
                    val open = Regex("<w:sectPr(?:\\s[^>]*)?>").find(old)?.value ?: "<w:sectPr>"
                    // Keeps the body sectPr's own opening tag and attributes, but its children are
                    // replaced entirely by the trailing paragraph's.
                    val merged = open + inner + "</w:sectPr>"
                    if (merged != old) edits += Edit(sectStart, sectEnd, merged)
                }
            }
            for (p in trailing) {
                if (edits.any { it.start == p.start }) continue
                // Without a body sectPr, this paragraph holds the section definition, so it is
                // demoted and kept rather than deleted. If demotion fails, it stays unchanged.
                if (p.xml.contains("<w:sectPr") && bodySect == null) {
                    val cur = pending[p.start]?.second ?: p.xml
                    val n = demoteBreak(cur)
                    if (n == null || n == cur) continue
                    pending[p.start] = p to n
                    continue
                }
                pending.remove(p.start)
                edits += Edit(p.start, p.end, "")
            }
        }

        // After the table of contents, section breaks following the first
        // real heading: blank break paragraphs are dropped, others demoted.
        val tocEnd = paras.filter {
            val style = pStyleOf(it.xml)
            style == "TOC1" || style == "TOC2"
        }.maxByOrNull { it.end }?.end ?: -1
        val firstHeading = paras.firstOrNull {
            it.start > tocEnd && pStyleOf(it.xml).equals("Heading1", ignoreCase = true) &&
                textOf(it.xml).trim().isNotEmpty() && norm(textOf(it.xml)) != "tableofcontents"
        } ?: paras.firstOrNull {
            pStyleOf(it.xml).equals("Heading1", ignoreCase = true) &&
                textOf(it.xml).trim().isNotEmpty() && norm(textOf(it.xml)) != "tableofcontents"
        }
        if (firstHeading != null) {
            for (p in paras) {
                if (p.start <= firstHeading.start || !p.xml.contains("<w:sectPr")) continue
                if (textOf(p.xml).isBlank()) {
                    if (!edits.any { it.start == p.start }) {
                        pending.remove(p.start)
                        edits += Edit(p.start, p.end, "")
                    }
                    continue
                }
                // Paragraphs already rewritten or deleted by earlier rules are left as they are,
                // so their result wins.
                if (!pending.containsKey(p.start) && !edits.any { it.start == p.start }) {
                    val cur = pending[p.start]?.second ?: p.xml
                    val n = demoteBreak(cur)
                    if (n == null || n == cur) continue
                    pending[p.start] = p to n
                }
            }
        }

        // Final: apply paragraph replacements together with the span edits.
        val replacements = pending.values.map { (orig, new) -> Edit(orig.start, orig.end, new) }
        // Pending rewrites and span edits cover disjoint ranges, because every deletion first
        // removes its pending entry.
        return applyEdits(xml, replacements + edits)
    }
}
