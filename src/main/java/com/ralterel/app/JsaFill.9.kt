package com.ralterel.app

import java.io.IOException

object JsaFill {

    /**
     * Structural rewrite of a .docx JSA: fill the template's existing top-level
     * section headings from the model's matching sections, delete unmatched
     * template sections that still hold old-activity content, append the model
     * sections that matched no heading as new paragraphs, then swap the
     * old-activity subtitle. Tables are kept.
     */
    @Throws(IOException::class)
    private fun structuralDocx(bytes: ByteArray, doc: GenDocument, topic: String, family: ActivityFamily): ByteArray {
        val parts = TemplateReport.unzip(bytes)
        val docXml = parts["word/document.xml"]?.toString(Charsets.UTF_8) ?: return bytes

        // All run text of the document, joined by spaces.
        val textParas = Regex("<w:t[^>]*>([^<]*)</w:t>").findAll(docXml).joinToString(" ") { it.groupValues[1] }
        val staleWords = oldActivityMarkers(textParas, aiTextOf(doc))

        // Nothing left over from the old activity: keep the document as it is.
        if (!hasStaleWords(textParas, aiTextOf(doc))) return bytes

        val dupHit: (String) -> Boolean = { text -> staleWords.any { text.contains(it, ignoreCase = true) } }

        val allParas = tagSpans(docXml, "p")
        val rawTables = tagSpans(docXml, "tbl")
        // A table is top-level only when no other table span strictly contains it, so nested
        // tables stay inside their parent's span.
        val topTables = rawTables.filterIndexed { i, t ->
            !rawTables.filterIndexed { j, _ -> j != i }.any { o -> t.start > o.start && t.end <= o.end }
        }
        // Paragraphs inside top-level tables are left out, so headings and section bodies come
        // only from prose outside tables.
        val bodyParas = allParas.filter { p -> topTables.none { t -> p.start > t.start && p.end <= t.end } } // body excluding nested

        val headings = detectHeadings(bodyParas)
        val edits = mutableListOf<Edit>()
        // FIXED template sections (JSA checklist / fixed-checklist docs): the whole .docx
        // is one table with no prose headings — don't rewrite tables or collapse sections.
        // Just swap the old-activity sentences for the new topic, preserving all prose.
        if (headings.isEmpty()) {
            return rewriteSubtitleOnly(docXml, topic, dupHit, parts)
        }
        val topHeads = headings.filter { it.level == 1 }
        // the one section that is inside a table (the JSA hazard/control table)
        val jsaTable = jsaTableSpanDocx(topTables)

        // model sections already claimed by a template heading
        val used = BooleanArray(doc.sections.size)
        // pass 1: plan, which existing template heading each section maps to
        for ((hi, h) in topHeads.withIndex()) {
            // A section runs from the end of its heading to the next top-level heading, and the
            // last one runs to the end of the XML.
            val secEnd = if (hi + 1 < topHeads.size) topHeads[hi + 1].start else docXml.length
            val isJsaSection = jsaTable != null && jsaTable.start >= h.end && jsaTable.start < secEnd
            val map = mapSection(doc, used, h.title)                   // null => no match
            // mapSection runs before this skip on purpose, so the model section matching the
            // hazard-table heading is still marked used and is not appended again below.
            if (isJsaSection) continue   // keep the template checklist table EMPTY — never write activities into it
            if (map == null) {
                // no model match: delete the section if it still holds old-activity content
                val bound = mutableListOf(h.title)
                bodyParas.filter { it.start >= h.end && it.start < secEnd }.forEach { bound += textOf(it.xml) }
                topTables.filter { it.start >= h.end && it.start < secEnd }.forEach { bound += textOf(it.xml) }
                if (familyHit(bound, family.words)) {
                    edits += Edit(h.start, h.end, "")
                    bodyParas.filter { it.start >= h.end && it.start < secEnd }.forEach { p ->
                        val rep = if (p.xml.contains("<w:sectPr")) rewriteParaText(p.xml, "") else ""
                        edits += Edit(p.start, p.end, rep)
                    }
                    topTables.filter { it.start >= h.end && it.start < secEnd }.forEach { edits += Edit(it.start, it.end, "") }
                }
                continue
            }
            // a section mapped to the Job Safety Analysis heading is left as it is
            if (norm(map.heading).contains("jobsafetyanalysis")) continue
            // fill map (heading untouched), dropping the existing body content
            val modelLines = (map.paragraphs.filter { it.isNotBlank() } +
                    map.bullets.filter { it.isNotBlank() }.map { "• $it" })
            edits += rewriteParaRun(bodyParas.filter { it.start >= h.end && it.start < secEnd }, modelLines)
        }

        // exemplar heading paragraph and exemplar body paragraph (a regular body para, not the heading)
        val styleExemplar = bodyParas.firstOrNull { pStyleOf(it.xml).equals("Heading1", ignoreCase = true) }?.xml
            ?: headings.firstOrNull()?.let { docXml.substring(it.start, it.end) }
        val firstHeadingEnd = headings.firstOrNull()?.end ?: 0
        // The first non-blank paragraph after the first heading is preferred, so new body lines
        // don't take heading styling.
        val bodyExemplar = (bodyParas.firstOrNull { it.start >= firstHeadingEnd && textOf(it.xml).isNotBlank() }
            ?: bodyParas.firstOrNull())?.xml
        // Unmatched model sections are written only when both a heading and a body exemplar exist.
        if (styleExemplar != null && bodyExemplar != null) {
            val sb = StringBuilder()
            doc.sections.forEachIndexed { i, sec ->
                if (!used[i] && !norm(sec.heading).contains("jobsafetyanalysis")) {   // keep Job Safety Analysis empty (no writing)
                    sb.append(rewriteParaText(styleExemplar, sec.heading))
                    (sec.paragraphs.filter { it.isNotBlank() } + sec.bullets.filter { it.isNotBlank() }.map { "• $it" })
                        .forEach { ln -> sb.append(rewriteParaText(bodyExemplar, ln)) }
                }
            }
            if (sb.isNotEmpty()) {
                // append unmatched sections as one contiguous block right before the
                // paragraph holding the final <w:sectPr>, or at the end otherwise.
                val lastWholePara = bodyParas.lastOrNull()
                // A zero-length edit at this paragraph's start puts the new block before it, so
                // sectPr stays last in the body.
                if (lastWholePara != null && lastWholePara.xml.contains("<w:sectPr")) {
                    edits += Edit(lastWholePara.start, lastWholePara.start, sb.toString())
                } else {
                    edits += Edit(docXml.length, docXml.length, sb.toString())
                }
            }
        }

        // The subtitle is rewritten after the structural edits are applied.
        val docXml2 = rewriteSubtitle(applyEdits(docXml, edits), topic, dupHit)
        parts["word/document.xml"] = docXml2.toByteArray(Charsets.UTF_8)
        return rezip(parts)
    }

    /** Finds the first unclaimed model section whose heading matches the keyword group
     *  of a template heading title (purpose/scope, emergency, job safety analysis) and
     *  claims it, so two template headings can't both take the same model section.
     *  Returns null when nothing matches. */
    @Throws(IOException::class)
    private fun mapSection(document: GenDocument, used: BooleanArray, headingTitle: String): GenSection? {
        val t = norm(headingTitle)
        // Branch order matters: a title holding both "scope" and "emergency" maps to
        // introduction/purpose.
        val want = when {
            "purpose" in t || "scope" in t -> listOf("introduction", "purpose")
            "emergency" in t -> listOf("emergency")
            "jobsafetyanalysis" in t || t == "jsa" -> listOf("jobsafetyanalysis")
            else -> emptyList()
        }
        if (want.isEmpty()) return null
        // First unclaimed match in model order wins, and the return inside this inline lambda
        // returns from mapSection itself.
        document.sections.forEachIndexed { i, s ->
            if (!used[i] && want.any { norm(s.heading).contains(it) }) {
                used[i] = true
                return s
            }
        }
        return null
    }

    /** Detect old-activity content left unchanged in a .docx and list the sections that hold it. */
    @Throws(IOException::class)
    private fun topicViolationsDocx(bytes: ByteArray, doc: GenDocument, family: ActivityFamily): List<String> {
        val docXml = TemplateReport.unzip(bytes)["word/document.xml"]?.toString(Charsets.UTF_8) ?: return emptyList()
        val textParas = Regex("<w:t[^>]*>([^<]*)</w:t>").findAll(docXml).joinToString(" ") { it.groupValues[1] }
        val staleWords = oldActivityMarkers(textParas, aiTextOf(doc))
        val allParas = tagSpans(docXml, "p")
        val rawTables = tagSpans(docXml, "tbl")
        val topTables = rawTables.filterIndexed { i, t ->
            !rawTables.filterIndexed { j, _ -> j != i }.any { o -> t.start > o.start && t.end <= o.end }
        }
        val bodyParas = allParas.filter { p -> topTables.none { t -> p.start > t.start && p.end <= t.end } }
        val topHeads = detectHeadings(bodyParas).filter { it.level == 1 }
        val jsaTable = jsaTableSpanDocx(topTables)
        val issues = mutableListOf<String>()
        if (topHeads.isNotEmpty()) {
            topHeads.forEachIndexed { hi, h ->
                if (norm(h.title).contains("jobsafetyanalysis")) return@forEachIndexed
                val secEnd = if (hi + 1 < topHeads.size) topHeads[hi + 1].start else docXml.length
                // The same hazard-table section is skipped here as in structuralDocx, so its
                // template content is never reported.
                if (jsaTable != null && jsaTable.start >= h.end && jsaTable.start < secEnd) return@forEachIndexed
                val bound = mutableListOf(h.title)
                bodyParas.filter { it.start >= h.end && it.start < secEnd }.forEach { bound += textOf(it.xml) }
                topTables.filter { it.start >= h.end && it.start < secEnd }.forEach { bound += textOf(it.xml) }
                if (topicViolates(family, staleWords, bound)) issues += h.title
            }
        } else {
            val jsaIdx = bodyParas.indexOfFirst { norm(textOf(it.xml)).contains("jobsafetyanalysis") }
            // With no headings, the paragraph naming Job Safety Analysis and the one after it are
            // skipped. When none names it, jsaIdx is -1 and nothing is skipped. Only tables
            // starting after the hazard table are checked, or all tables when there is none.
            val free = bodyParas.filterIndexed { i, _ -> i != jsaIdx && (jsaIdx < 0 || i != jsaIdx + 1) }.map { textOf(it.xml) } +
                topTables.filter { jsaTable == null || it.start != jsaTable.start && it.start >= jsaTable.start }.map { textOf(it.xml) }
            if (topicViolates(family, staleWords, free)) issues += "Body (no section headings detected)"
        }
        return issues
    }

}
