/*
 * Fills a DOCX procedure template with generated sections and returns the rezipped package, or
 * null when the template has no document part or no Heading1/Heading2 paragraph. fill reads
 * word/document.xml as plain text, and tagSpans finds paragraphs, tables, rows, cells and runs as
 * offset spans. Each template Heading1 block is matched to a generated section, and every change
 * is recorded as an Edit against the unmodified XML. applyEdits splices all edits from the end
 * backwards; headings are then renumbered, the table of contents is rebuilt from them and a
 * pagination pass runs. A flags array shared by mapSection, the checklist step and the insertion
 * loop records which generated sections have been placed, and headers and settings are patched
 * before rezipping.
 */
package com.ralterel.app

import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.jvm.internal.Ref

/**
 * Has no properties, so every function works only on the strings and lists passed to it.
 */
object ProcedureFill {

    /**
     * title feeds the page headers and the topic used to rename headings; sections is the
     * generated content, and the code refers to it by index throughout.
     */
    data class ProcInput(
        val title: String,
        val activity: String,
        val sections: List<GenSection>,
        val docRef: String,
        val dateIso: String,
        val client: String,
        val preparedBy: String,
    )

    /**
     * start is inclusive and end exclusive, both offsets into the string the span was cut from,
     * and xml equals that substring. Spans of rows and cells are relative to their table or row
     * XML until a caller shifts them.
     */
    data class Span(val start: Int, val end: Int, val xml: String)

    /**
     * level is 1 or 2, taken from the Heading1/Heading2 paragraph style; start and end bound the
     * whole paragraph.
     */
    private data class Heading(val title: String, val level: Int, val start: Int, val end: Int)

    /**
     * Replaces the range start until end with replacement; start equal to end makes it a pure
     * insertion, and an empty replacement deletes the range.
     */
    data class Edit(val start: Int, val end: Int, val replacement: String)

    /**
     * Writes each part as a new entry in the map's iteration order, with ZipOutputStream's default
     * compression; use closes the stream before the bytes are read, so the central directory is
     * written.
     */
    private fun rezip(parts: Map<String, ByteArray>): ByteArray {
        val baos = ByteArrayOutputStream()
        ZipOutputStream(baos).use { z ->
            for ((name, data) in parts) {
                z.putNextEntry(ZipEntry(name))
                z.write(data)
                z.closeEntry()
            }
        }
        return baos.toByteArray()
    }

    /**
     * Lowercases and keeps only letters and digits, so "Roles & Responsibilities" becomes
     * "rolesresponsibilities"; all keyword tests compare these forms with contains.
     */
    private fun norm(s: String): String =
        s.lowercase().filter { it.isLetterOrDigit() }

    /**
     * Drops characters that XML 1.0 does not allow (controls other than tab, LF and CR, plus
     * U+FFFE and U+FFFF) and then escapes the three markup characters. The ampersand is replaced
     * first so the entities added afterwards are not escaped again. Quotes stay as they are, so
     * the result suits element text.
     */
    internal fun esc(s: String): String {
        fun banned(ch: Char): Boolean =
            ch < ' ' && ch != '\t' && ch != '\n' && ch != '\r' ||
                    ch == '\uFFFE' || ch == '\uFFFF'
        val clean = s.filter { !banned(it) }
        return clean.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    }

    // Offset where content added at the end of the body belongs: before the body-level sectPr,
    // else before the closing body tag.
    private fun bodyEnd(docXml: String): Int {
        // Without a closing body tag, the end of the string is returned.
        val end = docXml.lastIndexOf("</w:body>")
        if (end < 0) return docXml.length
        // Start of the last sectPr before the closing body tag, or -1 when there is none.
        val sp = Regex("<w:sectPr[\\s>/]").findAll(docXml.substring(0, end)).lastOrNull()?.range?.first ?: -1
        val lastBlock = maxOf(docXml.lastIndexOf("</w:p>", end), docXml.lastIndexOf("</w:tbl>", end))
        // A sectPr inside a paragraph's pPr lies before that paragraph's closing tag. Only a
        // sectPr after the last closing paragraph or table tag is body-level and is chosen.
        // Example: last </w:p> at 900 and a sectPr at 950 give 950; a sectPr at 400 gives the
        // closing body offset.
        return if (sp > lastBlock) sp else end
    }

    // Outermost <w:tag>...</w:tag> elements, nested ones included in their parent.
    private fun tagSpans(xml: String, tag: String): List<Span> {
        // The lazy attribute match followed by a lookbehind keeps self-closing forms such as
        // <w:p/> from counting as an opening; \b keeps <w:p from matching <w:pPr.
        val open = Regex("<w:$tag\\b[^>]*?(?<!/)>")
        val close = "</w:$tag>"
        val selfClose = Regex("<w:$tag\\b[^>]*/>")
        val out = mutableListOf<Span>()
        var i = 0
        var depth = 0
        var spanStart = -1
        // Walks the text taking whichever of the next opening or closing tag comes first and
        // tracks depth. A span is emitted only when depth returns to 0, so
        // <w:tbl>…<w:tbl>…</w:tbl>…</w:tbl> gives one span covering both tables.
        while (i < xml.length) {
            val mOpen = open.find(xml, i)
            val iClose = xml.indexOf(close, i)
            if (mOpen == null && iClose < 0) break
            val openFirst = mOpen != null && (iClose < 0 || mOpen.range.first < iClose)
            when {
                openFirst -> {
                    // A self-closing element neither opens nor closes a span, but scanning still
                    // moves past it.
                    if (selfClose.matchAt(xml, mOpen!!.range.first) == null) {
                        if (depth == 0) spanStart = mOpen.range.first
                        depth++
                    }
                    i = mOpen.range.last + 1
                }

                else -> {
                    // A closing tag met at depth 0 has no opening tag in range and is skipped.
                    if (depth > 0) {
                        depth--
                        if (depth == 0 && spanStart >= 0) {
                            val end = iClose + close.length
                            out.add(Span(spanStart, end, xml.substring(spanStart, end)))
                            spanStart = -1
                        }
                    }
                    i = iClose + close.length
                }
            }
        }
        return out
    }

    /**
     * Joins the inner text of every plain <w:t> element in document order. Entities are returned
     * still escaped, and a w:t containing child markup is not matched.
     */
    private fun textOf(xml: String): String =
        Regex("<w:t[^>]*>([^<]*)</w:t>").findAll(xml)
            .joinToString("") { it.groupValues[1] }

    /**
     * Returns the first pStyle value, or "" when the paragraph has none; it only matches the
     * attribute written immediately after the tag name.
     */
    private fun pStyleOf(pXml: String): String =
        Regex("<w:pStyle w:val=\"([^\"]+)\"").find(pXml)?.groupValues?.get(1) ?: ""

    /**
     * Splicing from the highest start down means each applied edit changes only text after the
     * offsets of the edits still to come, so all offsets can be taken from the original string.
     * For edits (5,8) and (20,20) the insertion at 20 is applied first and then 5..8 is replaced.
     * For equal starts, the larger end goes first.
     */
    private fun applyEdits(xml: String, edits: List<Edit>): String {
        val sorted = edits.sortedWith(
            compareByDescending<Edit> { it.start }.thenByDescending { it.end },
        )
        var out = xml
        for (e in sorted) out = out.substring(0, e.start) + e.replacement + out.substring(e.end)
        return out
    }

    /**
     * Rewrites only the first w:t of the run and returns the run unchanged when it has none.
     * xml:space="preserve" keeps leading and trailing spaces in the new text.
     */
    private fun setTText(tXml: String, s: String): String {
        val m = Regex("<w:t[^>]*>[^<]*</w:t>").find(tXml) ?: return tXml
        return tXml.replaceRange(m.range, "<w:t xml:space=\"preserve\">${esc(s)}</w:t>")
    }

    /**
     * Text that MarkdownDocx.hasMarkdown does not flag takes the plain path. Several lines with at
     * least one bullet line produce one full copy of the paragraph per line, so a single template
     * paragraph can become several. Any other text is rewritten in place as one line.
     */
    internal fun rewriteParaText(pXml: String, newText: String): String {
        if (!MarkdownDocx.hasMarkdown(newText)) return rewriteParaPlainText(pXml, newText)
        val tLines = MarkdownDocx.lines(newText)
        if (tLines.size != 1 && tLines.any(MarkdownDocx::isBulletLine)) {
            return tLines.joinToString("") { rewriteParaLine(pXml, it, MarkdownDocx.isBulletLine(it)) }
        }
        return rewriteParaLine(pXml, newText, MarkdownDocx.isBulletLine(newText))
    }

    /**
     * Keeps the formatting of the first run that holds a w:t. That run is replaced by the runs
     * built from the line, the other text-bearing runs are emptied, and runs without text are left
     * as they are. A paragraph with no runs, or with no text run, gets unformatted runs inserted
     * before its closing tag.
     */
    internal fun rewriteParaLine(pXml: String, line: String, bullet: Boolean): String {
        val runs = tagSpans(pXml, "r")
        if (runs.isEmpty()) return pXml.lastIndexOf("</w:p>").let { at ->
            if (at < 0) pXml else pXml.substring(0, at) +
                    MarkdownDocx.lineRuns(line, bullet, "", this::esc) +
                    pXml.substring(at)
        }
        val textRun = Regex("<w:t[^>]*>[^<]*</w:t>")
        val keep = runs.indexOfFirst { textRun.containsMatchIn(it.xml) }
        if (keep < 0) {
            val at = pXml.lastIndexOf("</w:p>")
            return if (at < 0) pXml else pXml.substring(0, at) +
                    MarkdownDocx.lineRuns(line, bullet, "", this::esc) +
                    pXml.substring(at)
        }
        // A kept run that MarkdownDocx.isSimpleTextRun rejects falls back to plain text, built
        // from the line by MarkdownDocx.plainJoined.
        if (!MarkdownDocx.isSimpleTextRun(runs[keep].xml)) {
            return rewriteParaPlainText(pXml, MarkdownDocx.plainJoined(line, bullet))
        }
        // The kept run's rPr, copied into every generated run so they share its formatting; ""
        // when the run has none.
        val rPr = Regex("<w:rPr>.*?</w:rPr>", RegexOption.DOT_MATCHES_ALL)
            .find(runs[keep].xml)?.value ?: ""
        val newRuns = MarkdownDocx.lineRuns(line, bullet, rPr, this::esc)
        val edits = runs.mapIndexed { i, r ->
            val content = when {
                i == keep -> newRuns
                textRun.containsMatchIn(r.xml) -> setTText(r.xml, "")
                else -> r.xml
            }
            Edit(r.start, r.end, content)
        }
        return applyEdits(pXml, edits)
    }

    private fun rewriteParaPlainText(pXml: String, newText: String): String {
        val runs = tagSpans(pXml, "r")
        val textRun = Regex("<w:t[^>]*>[^<]*</w:t>")
        val keep = runs.indexOfFirst { textRun.containsMatchIn(it.xml) }
        // With no run, or no run holding a w:t, newText goes into a new run before the closing
        // tag, as in rewriteParaLine.
        if (keep < 0) return pXml.lastIndexOf("</w:p>").let { at ->
            if (at < 0) pXml else pXml.substring(0, at) + MarkdownDocx.lineRuns(newText, false, "", this::esc) + pXml.substring(at)
        }
        // The first text run receives the whole text and the other text runs are emptied rather
        // than removed, so run count, order and non-text runs are kept.
        val edits = runs.mapIndexed { i, r ->
            val content = when {
                i == keep -> setTText(r.xml, newText)
                textRun.containsMatchIn(r.xml) -> setTText(r.xml, "")
                else -> r.xml
            }
            Edit(r.start, r.end, content)
        }
        return applyEdits(pXml, edits)
    }

    /**
     * The first paragraph of the cell receives the text and the rest are blanked but kept; a cell
     * with no paragraph is returned unchanged.
     */
    private fun rewriteCellText(cellXml: String, newText: String): String {
        val paras = tagSpans(cellXml, "p")
        if (paras.isEmpty()) return cellXml
        val edits = paras.mapIndexed { i, p ->
            Edit(p.start, p.end, rewriteParaText(p.xml, if (i == 0) newText else ""))
        }
        return applyEdits(cellXml, edits)
    }

    /**
     * Both return spans relative to the XML passed in, so callers add the row or table start when
     * they edit the enclosing string.
     */
    private fun cellsOf(rowXml: String) = tagSpans(rowXml, "tc")
    private fun rowsOf(tableXml: String) = tagSpans(tableXml, "tr")

    /**
     * Removes list numbering, so Word does not add its own number in front of text that already
     * carries one.
     */
    internal fun stripNumPr(pXml: String): String =
        pXml.replace(Regex("<w:numPr>.*?</w:numPr>"), "")

    /**
     * Only self-closing bookmarkStart and bookmarkEnd tags are removed.
     */
    private fun stripBookmarks(pXml: String): String =
        pXml.replace(Regex("<w:bookmarkStart[^>]*/>"), "")
            .replace(Regex("<w:bookmarkEnd[^>]*/>"), "")

    /**
     * Removes any old bookmark and then wraps everything from the first run to the end of the last
     * run in one bookmark pair sharing id. The pattern <w:r followed by space, > or / skips
     * <w:rPr>. A paragraph without runs comes back with its bookmarks removed and no new one.
     */
    private fun withBookmark(pXml: String, id: Int, name: String): String {
        val base = stripBookmarks(pXml)
        val runStart = Regex("<w:r[\\s>/]").find(base)?.range?.first ?: -1
        if (runStart < 0) return base
        val runEnd = base.lastIndexOf("</w:r>") + "</w:r>".length
        if (runEnd < runStart) return base
        return base.substring(0, runStart) +
                "<w:bookmarkStart w:id=\"$id\" w:name=\"$name\"/>" +
                base.substring(runStart, runEnd) +
                "<w:bookmarkEnd w:id=\"$id\"/>" +
                base.substring(runEnd)
    }

    /**
     * Removes a leading bullet and a leading dotted number ended by "." or ")". Example: "• 2.1)
     * Check tags" becomes "2.1) Check tags" after the bullet, and the regex then removes "2.1) ",
     * giving "Check tags".
     */
    private fun stripLeadingNumber(s: String): String {
        var x = s.trim()
        if (x.startsWith("•")) x = x.substring(1).trim()
        x = x.replace(Regex("^(\\d+(?:\\.\\d+)*)[.)]\\s*"), "").trim()
        return x
    }

    /**
     * Example: ["3. Erect", "Inspect"] becomes ["1. Erect", "2. Inspect"]; old numbers are dropped
     * so the list always counts from 1.
     */
    private fun numberSteps(texts: List<String>): List<String> =
        texts.mapIndexed { i, t -> "${i + 1}. ${stripLeadingNumber(t)}" }

    /**
     * Matches "ppe" only as a whole word in any case, or the spelled-out phrase.
     */
    private fun isPpeStep(s: String): Boolean {
        val l = s.lowercase()
        return l.contains(Regex("\\bppe\\b")) || l.contains("personal protective equipment")
    }

    /**
     * Example: "Procedure: Setup" becomes "Setup" and "PROCEDURE – Dismantling" becomes
     * "Dismantling"; "Procedure" alone keeps its text because the prefix needs a dash or colon,
     * and a blank heading gives "Procedure".
     */
    private fun phaseNameOf(heading: String): String {
        val s = heading.trim()
            .replace(Regex("(?i)^procedure\\s*[—\\-–:]\\s*"), "").trim()
        return if (s.isBlank()) "Procedure" else s
    }

    /**
     * Breaks and tabs count as spaces, paragraphs are joined with a space and whitespace runs are
     * collapsed; isQuestionRow tests the first cell through this.
     */
    private fun cellPlainText(cellXml: String): String =
        tagSpans(cellXml, "p").joinToString(" ") { p ->
            textOf(p.xml.replace(Regex("<w:(br|tab)[^>]*/>"), " "))
        }.replace(Regex("\\s+"), " ").trim()

    /**
     * Rewrites each paragraph so one text run holds all of its text, with breaks and tabs
     * flattened to spaces. The text is unescaped before rewriteParaText, which escapes it again,
     * so "&amp;" is not turned into "&amp;amp;".
     */
    private fun consolidateCell(cellXml: String): String {
        val paras = tagSpans(cellXml, "p")
        if (paras.isEmpty()) return cellXml
        val edits = paras.map { p ->
            val joined = p.xml.replace(Regex("<w:(br|tab)[^>]*/>"), " ")
            val justText = Regex("<w:t[^>]*>([^<]*)</w:t>").findAll(joined)
                .joinToString("") { unescapeXmlText(it.groupValues[1]) }
                .replace(Regex("\\s+"), " ").trim()
            Edit(p.start, p.end, rewriteParaText(p.xml, justText))
        }
        return applyEdits(cellXml, edits)
    }

    /**
     * Example: "Safety Procedure for Crane Lifting Operations" loses "Safety Procedure for " and
     * then " Operations", leaving "Crane Lifting". Prefix rules run in order, so at most the first
     * matching form is stripped before the later shorter ones are tried.
     */
    private fun topicPhrase(title: String): String =
        title.trim()
            .replace(Regex("(?i)^safety procedure for\\s+"), "")
            .replace(Regex("(?i)^procedure for\\s+"), "")
            .replace(Regex("(?i)^safety procedure\\s*"), "")
            .replace(Regex("(?i)^procedure\\s*"), "")
            .replace(Regex("(?i)\\s+operations?$"), "")
            .trim()

    // Fills the paragraphs in order; surplus paragraphs are removed, surplus texts are cloned after the last one.
    private fun rewriteParaRun(paras: List<Span>, texts: List<String>): List<Edit> {
        // Example: 3 paragraphs and 1 text rewrite the first and delete the other two; 3
        // paragraphs and 5 texts rewrite all three and add two clones of the third. A paragraph
        // carrying sectPr is blanked instead of deleted, because deleting it would drop its
        // section properties.
        val out = mutableListOf<Edit>()
        if (paras.isEmpty()) return out
        paras.forEachIndexed { i, p ->
            when {
                i < texts.size -> out.add(Edit(p.start, p.end, rewriteParaText(p.xml, texts[i])))
                p.xml.contains("<w:sectPr") ->
                    out.add(Edit(p.start, p.end, rewriteParaText(p.xml, "")))

                else -> out.add(Edit(p.start, p.end, ""))
            }
        }
        if (texts.size > paras.size) {
            val last = paras.last()
            val clones = texts.drop(paras.size).joinToString("") { rewriteParaText(last.xml, it) }
            // The clones are inserted at the end of the last paragraph; that paragraph was itself
            // rewritten, because clones exist only when every paragraph got a text.
            out.add(Edit(last.end, last.end, clones))
        }
        return out
    }

    /**
     * Maps a template heading to the substrings a generated section heading must contain. The
     * first matching test wins, so "Scope and Application" yields only "scope" and "Guidelines"
     * maps to "procedure"; an empty list means the heading maps to nothing.
     */
    private fun sectionKeys(templateTitle: String): List<String> {
        val t = norm(templateTitle)
        return when {
            t.contains("purpose") -> listOf("purpose")
            t.contains("scope") -> listOf("scope")
            t.contains("application") -> listOf("application")
            t.contains("definition") -> listOf("definition")
            t.contains("responsib") -> listOf("responsib")
            t.contains("hazard") -> listOf("hazard")
            t.contains("guideline") -> listOf("procedure")
            t.contains("procedure") -> listOf("procedure")
            t.contains("reference") -> listOf("reference")
            t.contains("checklist") || t.contains("record") || t.contains("form") ->
                listOf("record", "checklist")

            else -> emptyList()
        }
    }

    /**
     * Keywords are the title's words longer than two letters plus extra stems picked by the first
     * matching topic test. Example: "Access" gives ["access", "ladder", "stair", "ramp"] once
     * duplicates are removed.
     */
    private fun subsectionKeywords(title: String): List<String> {
        val t = norm(title)
        val words = title.split(Regex("[^A-Za-z0-9]+"))
            .filter { it.length > 2 }.map { it.lowercase() }
        val extra = mutableListOf<String>()
        when {
            t.contains("capacity") -> extra += listOf("capacit", "load", "weight")
            t.contains("construction") -> extra += listOf(
                "erect", "construct", "standard", "ledger", "transom",
                "bracing", "baseplate", "soleplate", "tube", "coupler",
            )

            t.contains("access") -> extra += listOf("access", "ladder", "stair", "ramp")
            t.contains("use") -> extra += listOf("use", "shift", "move", "tagline", "wind", "debris")
            t.contains("fallprotection") -> extra += listOf(
                "fallprotection", "guardrail", "harness", "fallarrest", "10feet", "10ft",
            )

            t.contains("fallingobject") -> extra += listOf(
                "fallingobject", "toeboard", "overhead", "barricad",
            )

            t.contains("inspection") -> extra += listOf("inspect", "tag", "check")
            t.contains("training") -> extra += listOf("train", "retrain", "competent")
            t.contains("special") -> extra += listOf("special", "weld", "designdrawing", "25feet")
        }
        return (words + extra).distinct()
    }

    /**
     * A key counts once if some token starts with it. A key of six or more characters also counts
     * if the normalized step contains it, which lets "fallprotection" match "fall protection".
     * Example: "Use a full body harness above 10 feet" against the fall-protection keys scores 2:
     * "harness" as a token prefix and "10feet" in "useafullbodyharnessabove10feet".
     */
    private fun keywordScore(step: String, keys: List<String>): Int {
        val lower = step.lowercase()
        val tokens = lower.split(Regex("[^a-z0-9]+")).filter { it.isNotBlank() }
        val t = norm(step)
        return keys.count { k ->
            tokens.any { it.startsWith(k) } || (k.length >= 6 && t.contains(k))
        }
    }

    fun fill(template: ByteArray, input: ProcInput, fields: List<Pair<String, String>>): ByteArray? {
        // Field filling runs first, and every offset below refers to its output.
        val filled = AttachFill.fillDocx(template, fields).bytes
        val parts = TemplateReport.unzip(filled)
        val docXml = String(parts["word/document.xml"] ?: return null, Charsets.UTF_8)

        val paras0 = tagSpans(docXml, "p")
        val tables0 = tagSpans(docXml, "tbl")
        // Paragraphs inside top-level tables are dropped, so headings and body paragraphs come
        // only from the body itself.
        val topTables = tables0.filterIndexed { i, t ->
            tables0.indices.none { j -> j != i && t.start > tables0[j].start && t.end <= tables0[j].end }
        }
        val paras = paras0.filter { p -> topTables.none { t -> p.start > t.start && p.end <= t.end } }

        val headings = paras.mapNotNull { p ->
            val style = pStyleOf(p.xml)
            val lvl = when {
                style.equals("Heading1", true) -> 1
                style.equals("Heading2", true) -> 2
                else -> 0
            }
            if (lvl != 0) Heading(textOf(p.xml).trim(), lvl, p.start, p.end) else null
        }
        if (headings.isEmpty()) return null

        // The first heading acts as the document title; firstBodySpan looks for body paragraphs
        // after it.
        val docTitle = headings.first()
        val fbSections = input.sections
        // Set when a generated section has been placed; mapSection sets it too, and the insertion
        // loop skips sections already set.
        val filled0 = BooleanArray(fbSections.size)
        // Generated sections whose heading maps to "procedure" and which can be spread over
        // procedure sub-headings.
        val procCands = fbSections.withIndex()
            .filter { it.value.let { s -> sectionKeys(s.heading).contains("procedure") } }
            .map { Pair(it.index, it.value) }
        val h1s = headings.filter { it.level == 1 }
        // Generated section index mapped to the start of its template Heading1, used by
        // insertPositionFor.
        val sectionStart = HashMap<Int, Int>()
        val edits = mutableListOf<Edit>()
        // PPE steps taken out of procedure content, emitted later in a PPE section.
        val borrowed = mutableListOf<String>()

        // The first table following a "checklist" sub-heading.
        var checklistTable: Span? = null
        var checklistEnd = -1
        // Only Heading2 titles count, and the table may lie anywhere after the heading, not only
        // within its Heading1 block.
        for (h in headings) {
            if (h.level != 2 || !norm(h.title).contains("checklist")) continue
            val table = topTables.firstOrNull { it.start >= h.end }
            if (table != null) {
                checklistTable = table
                checklistEnd = table.end
                break
            }
        }

        for ((idx, h1) in h1s.withIndex()) {
            // A block runs from its Heading1 to the next Heading1, or to the end position from
            // bodyEnd.
            val blockEnd = h1s.getOrNull(idx + 1)?.start ?: bodyEnd(docXml)
            val si = mapSection(input, filled0, h1.title)
            if (si != null) sectionStart[si] = h1.start
            val s = si?.let { fbSections[it] }
            val h2s = headings.filter { it.level == 2 && it.start > h1.start && it.start < blockEnd }

            // An unmapped block with a checklist sub-heading keeps its heading and the checklist,
            // and only the paragraphs between them are removed. Without one, the heading, its
            // paragraphs and its top-level tables are all deleted.
            if (s == null) {
                val ckH2 = h2s.firstOrNull { norm(it.title).contains("checklist") }
                if (ckH2 != null) {
                    paras.forEach { p ->
                        if (p.start > h1.end && p.start < ckH2.start) edits.add(Edit(p.start, p.end, ""))
                    }
                } else {
                    edits.add(Edit(h1.start, h1.end, ""))
                    paras.forEach { if (it.start > h1.end && it.start < blockEnd) edits.add(Edit(it.start, it.end, "")) }
                    topTables.forEach { if (it.start >= h1.end && it.start < blockEnd) edits.add(Edit(it.start, it.end, "")) }
                }
                continue
            }

            val hn = norm(h1.title)
            val isProc = hn.contains("guideline") || hn.contains("procedure")
            val isDef = hn.contains("definition")
            val isHaz = hn.contains("hazard")
            val lines = sectionLines(s)

            // The branches are tried in order, so a heading containing both "procedure" and
            // "hazard" is treated as a procedure.
            when {
                isProc && h2s.isNotEmpty() -> {
                    // Every procedure candidate is marked placed here, including any beyond the
                    // number of sub-headings, so none of them is inserted again later.
                    procCands.forEach { filled0[it.first] = true }
                    if (procCands.size >= 2) {
                        // One generated procedure section per sub-heading, in order.
                        h2s.forEachIndexed { i, h2 ->
                            val segEnd = h2s.getOrNull(i + 1)?.start ?: blockEnd
                            val subs = paras.filter { it.start >= h2.end && it.start < segEnd }
                            // Sub-headings beyond the candidates are deleted together with their
                            // paragraphs.
                            if (i >= procCands.size) {
                                edits.add(Edit(h2.start, h2.end, ""))
                                edits.addAll(rewriteParaRun(subs, emptyList()))
                            } else {
                                val cand = procCands[i].second
                                val candLines = cand.paragraphs.filter { it.isNotBlank() } +
                                        cand.bullets.filter { it.isNotBlank() }
                                // PPE steps go to borrowed; when a candidate has no other step,
                                // its sub-heading is removed.
                                val (nonPpe, ppe) = splitSteps(candLines)
                                borrowed.addAll(ppe)
                                if (nonPpe.isNotEmpty()) {
                                    val rewritten =
                                        rewriteParaText(docXml.substring(h2.start, h2.end), phaseNameOf(cand.heading))
                                    edits.add(Edit(h2.start, h2.end, rewritten))
                                    edits.addAll(numberedEdits(subs, nonPpe))
                                } else {
                                    edits.add(Edit(h2.start, h2.end, ""))
                                    edits.addAll(rewriteParaRun(subs, emptyList()))
                                }
                            }
                        }
                    } else {
                        // Distribute steps over the sub-headings by keyword score.
                        val taken = HashMap<Int, MutableList<String>>()
                        val leftover = mutableListOf<String>()
                        for (step in lines) {
                            if (isPpeStep(step)) {
                                borrowed.add(step); continue
                            }
                            var best = 0
                            var bestIdx = -1
                            h2s.forEachIndexed { i, h2 ->
                                val s2 = keywordScore(step, subsectionKeywords(h2.title))
                                if (s2 > best) {
                                    best = s2; bestIdx = i
                                }
                            }
                            if (bestIdx >= 0) taken.getOrPut(bestIdx) { mutableListOf() }.add(step)
                            else leftover.add(step)
                        }
                        h2s.forEachIndexed { i, h2 ->
                            val segEnd = h2s.getOrNull(i + 1)?.start ?: blockEnd
                            val subs = paras.filter { it.start >= h2.end && it.start < segEnd }
                            val mine = taken[i]
                            // Sub-headings that won no step are deleted together with their
                            // paragraphs.
                            if (mine.isNullOrEmpty()) {
                                edits.add(Edit(h2.start, h2.end, ""))
                                edits.addAll(rewriteParaRun(subs, emptyList()))
                            } else {
                                edits.addAll(numberedEdits(subs, mine))
                            }
                        }
                        // Leftover steps fill the paragraphs between the Heading1 and its first
                        // sub-heading. With no step left those paragraphs are removed, and with
                        // none there the steps are inserted at the block end as clones of the
                        // first body paragraph.
                        val leadSubs = paras.filter {
                            it.start >= h1.end && it.start < h2s.first().start
                        }
                        when {
                            leadSubs.isNotEmpty() -> edits.addAll(numberedEdits(leadSubs, leftover))
                            leftover.isNotEmpty() -> {
                                val anchor = firstBodySpan(paras, docTitle)
                                if (anchor != null) {
                                    edits.add(
                                        Edit(
                                            blockEnd, blockEnd,
                                            numberSteps(leftover).joinToString("") { rewriteParaText(anchor.xml, it) },
                                        ),
                                    )
                                }
                            }
                        }
                    }
                }

                isDef && h2s.isNotEmpty() -> {
                    val remaining = lines.toMutableList()
                    h2s.forEachIndexed { i, h2 ->
                        val segEnd = h2s.getOrNull(i + 1)?.start ?: blockEnd
                        val subs = paras.filter { it.start >= h2.end && it.start < segEnd }
                        // Example: "2.1 Competent Person" normalizes to "21competentperson", loses
                        // "21" and gives the single token "competentperson". A line such as
                        // "Competent person: one who…" matches it, and the line is removed from
                        // remaining so no later sub-heading takes it.
                        val key = norm(h2.title).replace(Regex("^\\d+\\.?\\s*"), "").trimEnd(':')
                        val toks = key.split(Regex("[^a-z0-9]+")).filter { it.length > 2 }
                        val matched = remaining.filter { ln ->
                            val nl = norm(ln)
                            toks.isNotEmpty() && toks.all { nl.contains(it) }
                        }
                        when {
                            matched.isEmpty() -> {
                                edits.add(Edit(h2.start, h2.end, ""))
                                edits.addAll(rewriteParaRun(subs, emptyList()))
                            }

                            else -> {
                                remaining.removeAll(matched.toSet())
                                edits.addAll(rewriteParaRun(subs, matched))
                            }
                        }
                    }
                    // Lines no sub-heading claimed fill the paragraphs before the first
                    // sub-heading.
                    val leadSubs = paras.filter { it.start >= h1.end && it.start < h2s.first().start }
                    edits.addAll(rewriteParaRun(leadSubs, remaining))
                }

                isHaz -> {
                    // Only the first top-level table inside the block receives hazard lines.
                    val table = topTables.firstOrNull { it.start >= h1.end && it.start < blockEnd }
                    if (table != null) {
                        val rows = rowsOf(table.xml)
                        val hdrWords = setOf(
                            "hazard", "hazards", "description", "risk", "item", "no", "sno", "srno",
                        )
                        val leadCells = if (rows.isNotEmpty()) cellsOf(rows[0].xml).map { textOf(it.xml) } else emptyList()
                        // The first row is a header only if every cell normalizes to a header
                        // word; "S.No" becomes "sno" and qualifies. The test needs at least one
                        // cell.
                        val hasHeader = leadCells.isNotEmpty() && leadCells.all { c ->
                            val n = norm(c)
                            hdrWords.any { w ->
                                n == w || n.split(Regex("[^a-z0-9]+")).contains(w)
                            }
                        }
                        val dataRows = if (hasHeader) rows.drop(1) else rows
                        // Cells from all data rows are flattened in reading order and shifted to
                        // table-relative offsets; line i fills cell i, and cells without a line
                        // are blanked.
                        val cells = dataRows.flatMap { r -> cellsOf(r.xml).map { Span(it.start + r.start, it.end + r.start, it.xml) } }
                        if (cells.isNotEmpty()) {
                            val cellEdits = cells.mapIndexed { i, c ->
                                Edit(c.start, c.end, rewriteCellText(c.xml, lines.getOrNull(i) ?: ""))
                            }
                            var tXml = applyEdits(table.xml, cellEdits)
                            if (lines.size > cells.size) {
                                // Extra rows cloned from the last row for the remaining lines.
                                val template = rows.last()
                                val extra = StringBuilder()
                                var offset = cells.size
                                while (offset < lines.size) {
                                    val rowXml = template.xml
                                    val rowCells = cellsOf(rowXml)
                                    extra.append(
                                        applyEdits(rowXml, rowCells.mapIndexed { i, c ->
                                            Edit(c.start, c.end, rewriteCellText(c.xml, lines.getOrNull(i + offset) ?: ""))
                                        }),
                                    )
                                    offset += maxOf(1, rowCells.size)
                                }
                                // Clones are built from the row's unedited XML and appended after
                                // the last row of the edited table.
                                val cut = tXml.lastIndexOf("</w:tr>") + "</w:tr>".length
                                tXml = tXml.substring(0, cut) + extra + tXml.substring(cut)
                            }
                            edits.add(Edit(table.start, table.end, tXml))
                        }
                    } else {
                        // Without a table the lines fill the block's paragraphs in order.
                        val subs = paras.filter { it.start >= h1.end && it.start < blockEnd }
                        edits.addAll(rewriteParaRun(subs, lines))
                    }
                }

                else -> {
                    // Other sections fill the block's paragraphs only up to a checklist
                    // sub-heading, so the checklist heading and its table stay untouched.
                    val ckH2 = h2s.firstOrNull { norm(it.title).contains("checklist") }
                    val subs = paras.filter {
                        it.start >= h1.end && it.start < blockEnd &&
                                (ckH2 == null || it.start < ckH2.start)
                    }
                    edits.addAll(rewriteParaRun(subs, lines))
                }
            }
        }

        val recordIdx = fbSections.indexOfFirst { norm(it.heading).let { h -> h.contains("record") || h.contains("checklist") } }
        // Checklist items: the non-blank bullets of the first record or checklist section, with
        // their numbering removed.
        val aiCell = if (recordIdx >= 0) fbSections[recordIdx].bullets.filter { it.isNotBlank() }.map { stripLeadingNumber(it) } else emptyList()

        if (checklistTable != null) {
            val rows = rowsOf(checklistTable.xml)
            val allQRows = rows.filter { isQuestionRow(it.xml) }
            if (aiCell.isNotEmpty() && allQRows.isNotEmpty()) {
                // Rebuild the question rows from the first one; rows after it are dropped.
                val planRow = allQRows.first()
                val sb = StringBuilder()
                for (i in aiCell.indices) {
                    val rowCells = cellsOf(planRow.xml)
                    val cellEdits = rowCells.mapIndexed { ci, c ->
                        val txt = when (ci) {
                            0 -> (i + 1).toString()
                            1 -> aiCell[i]
                            else -> ""
                        }
                        Edit(c.start, c.end, rewriteCellText(c.xml, txt))
                    }
                    sb.append(applyEdits(planRow.xml, cellEdits))
                }
                edits.add(
                    Edit(
                        checklistTable.start, checklistTable.end,
                        checklistTable.xml.substring(0, planRow.start) + sb + "</w:tbl>",
                    ),
                )
            } else {
                // Without items, only cells whose text is split over several w:t elements are
                // rewritten, each paragraph to a single text run.
                val cellEdits = mutableListOf<Edit>()
                rows.forEach { r ->
                    cellsOf(r.xml).forEach { c ->
                        if (Regex("<w:t[^>]*>").findAll(c.xml).count() > 1) {
                            cellEdits.add(Edit(c.start + r.start, c.end + r.start, consolidateCell(c.xml)))
                        }
                    }
                }
                if (cellEdits.isNotEmpty()) {
                    edits.add(Edit(checklistTable.start, checklistTable.end, applyEdits(checklistTable.xml, cellEdits)))
                }
            }
        }

        // The record section's paragraphs go after the checklist table as clones of the first body
        // paragraph, and the section is marked placed even when there is nothing to insert.
        if (recordIdx >= 0 && checklistEnd >= 0) {
            val s = fbSections[recordIdx]
            val lines = s.paragraphs.filter { it.isNotBlank() }.toMutableList()
            if (aiCell.isEmpty()) lines.addAll(s.bullets.filter { it.isNotBlank() }.map { "• $it" })
            if (lines.isNotEmpty()) {
                val anchor = firstBodySpan(paras, docTitle)
                if (anchor != null) {
                    edits.add(
                        Edit(
                            checklistEnd, checklistEnd,
                            lines.joinToString("") { rewriteParaText(anchor.xml, it) },
                        ),
                    )
                }
            }
            filled0[recordIdx] = true
        }

        val respIdx = fbSections.indexOfFirst { norm(it.heading).contains("responsib") }
        val hasDirectResp = h1s.any { norm(it.title).contains("responsib") }
        val ppeIdx = fbSections.indexOfFirst { norm(it.heading).contains("ppe") }
        // Both models are whole paragraphs from the original XML, whose text rewriteParaText
        // replaces in every copy.
        val protoH1 = paras.firstOrNull { pStyleOf(it.xml).equals("Heading1", true) }?.xml
        val protoBody = firstBodySpan(paras, docTitle)?.xml
        if (protoH1 != null && protoBody != null) {
            // Generated sections without a template heading are inserted before the next mapped section.
            val inserts = sortedMapOf<Int, MutableList<Pair<Int, String>>>()
            val bookmarkSeq = Ref.IntRef()
            // One counter for all blocks; each block reads and then increments it, so bookmark ids
            // and the numeric part of names _TocPRO900001, _TocPRO900002… are distinct.
            bookmarkSeq.element = 900001

            if (respIdx >= 0 && !hasDirectResp) {
                val rs = fbSections[respIdx]
                val blk = sectionBlock(bookmarkSeq, protoH1, protoBody, rs.heading, sectionLines(rs))
                if (blk.isNotEmpty()) {
                    val pos = insertPositionFor(input, sectionStart, docXml, respIdx)
                    inserts.getOrPut(pos) { mutableListOf() }.add(Pair(respIdx, blk))
                    filled0[respIdx] = true
                }
            }
            fbSections.forEachIndexed { i, s ->
                if (filled0[i]) return@forEachIndexed
                // An existing PPE section gets the borrowed steps after its own lines.
                val drill = if (i == ppeIdx) borrowed.map { stripLeadingNumber(it) } else emptyList()
                val blk = sectionBlock(bookmarkSeq, protoH1, protoBody, s.heading, sectionLines(s), drill)
                if (blk.isNotEmpty()) {
                    val pos = insertPositionFor(input, sectionStart, docXml, i)
                    inserts.getOrPut(pos) { mutableListOf() }.add(Pair(i, blk))
                    filled0[i] = true
                }
            }
            if (borrowed.isNotEmpty() && ppeIdx < 0) {
                // A PPE section goes right after the procedure section.
                val procH1 = h1s.firstOrNull { norm(it.title).let { t -> t.contains("guideline") || t.contains("procedure") } }
                // Placed before the Heading1 that follows the procedure Heading1, or at the end
                // of the body when there is none.
                val pos = if (procH1 != null) {
                    val next = h1s.indexOf(procH1) + 1
                    if (next < h1s.size) h1s[next].start else bodyEnd(docXml)
                } else {
                    bodyEnd(docXml)
                }
                val blk = sectionBlock(
                    bookmarkSeq, protoH1, protoBody, "PPE Requirements",
                    borrowed.map { stripLeadingNumber(it) },
                )
                if (blk.isNotEmpty()) {
                    // Int.MAX_VALUE - 1 sorts after every real section index among blocks at the
                    // same offset.
                    inserts.getOrPut(pos) { mutableListOf() }.add(Pair(Int.MAX_VALUE - 1, blk))
                }
            }
            for ((pos, list) in inserts) {
                // Blocks at one offset are joined into a single insertion so their order comes
                // from the sort above.
                val text = list.sortedBy { it.first }.joinToString("") { (_, xml) -> xml }
                if (text.isNotEmpty()) edits.add(Edit(pos, pos, text))
            }
        }

        // All body edits are applied in one pass on the original offsets; headings and the table
        // of contents are then rebuilt from the result.
        val rebuilt = renumberHeadingsAndFixToc(applyEdits(docXml, edits), input)
        val finalXml = DocxPagination.paginationPass(rebuilt)

        // Iterates over a copy because the loop replaces entries in parts, which would break
        // iteration over the map itself.
        for ((name, data) in parts.toList()) {
            if (name.startsWith("word/header") && name.endsWith(".xml")) {
                val hx = String(data, Charsets.UTF_8)
                val hEdits = mutableListOf<Edit>()
                var first = true
                for (p in tagSpans(hx, "p")) {
                    val t = textOf(p.xml).trim()
                    if (t.isEmpty()) continue
                    // The first non-empty header paragraph receives the title; later ones
                    // mentioning "scaffold" are blanked.
                    if (first) {
                        hEdits.add(Edit(p.start, p.end, rewriteParaText(p.xml, input.title)))
                        first = false
                    } else if (t.lowercase().contains("scaffold")) {
                        hEdits.add(Edit(p.start, p.end, rewriteParaText(p.xml, "")))
                    }
                }
                if (hEdits.isNotEmpty()) parts[name] = applyEdits(hx, hEdits).toByteArray(Charsets.UTF_8)
            }
        }
        parts["word/settings.xml"]?.let { sb ->
            val sx = String(sb, Charsets.UTF_8)
            // w:updateFields makes Word offer to update fields, such as table-of-contents page
            // numbers, when the file opens. $0 keeps the opening settings tag, and nothing changes
            // when that tag is absent.
            if (!sx.contains("<w:updateFields")) {
                val patched = sx.replace(
                    Regex("<w:settings[^>]*>"),
                    "$0<w:updateFields w:val=\"true\"/>",
                )
                if (patched != sx) parts["word/settings.xml"] = patched.toByteArray(Charsets.UTF_8)
            }
        }

        parts["word/document.xml"] = finalXml.toByteArray(Charsets.UTF_8)
        return rezip(parts)
    }

    // First non-empty body paragraph after the document title, else the first paragraph.
    private fun firstBodySpan(paras: List<Span>, docTitle: Heading): Span? =
        paras.firstOrNull { it.start > docTitle.start && textOf(it.xml).isNotBlank() } ?: paras.firstOrNull()

    /**
     * Paragraphs come first, then bullets marked with "• "; blank entries are dropped from both.
     */
    private fun sectionLines(section: GenSection): List<String> =
        section.paragraphs.filter { it.isNotBlank() } +
                section.bullets.filter { it.isNotBlank() }.map { "• $it" }

    private fun insertPositionFor(
        input: ProcInput,
        sectionStart: Map<Int, Int>,
        docXml: String,
        afterGeneratedIdx: Int,
    ): Int {
        // Returns the Heading1 start of the first later section, in input order, that was mapped
        // to a template heading; otherwise the end of the body. Example: sections 2 and 3 unmapped
        // and section 4 mapped at offset 5000 put both at 5000.
        for (j in (afterGeneratedIdx + 1) until input.sections.size) {
            val p = sectionStart[j]
            if (p != null) return p
        }
        return bodyEnd(docXml)
    }

    private fun sectionBlock(
        bookmarkSeq: Ref.IntRef,
        protoH1: String,
        protoBody: String,
        heading: String,
        body: List<String>,
        drill: List<String> = emptyList(),
    ): String {
        // Name and id share the counter's current value before it is incremented.
        val name = "_TocPRO${bookmarkSeq.element}"
        val id = bookmarkSeq.element++
        val sb = StringBuilder()
        // The heading is a bookmarked copy of the Heading1 model, followed by one copy of the body
        // model per line and then per drill entry.
        sb.append(withBookmark(rewriteParaText(protoH1, heading), id, name))
        (body + drill).forEach { sb.append(rewriteParaText(protoBody, it)) }
        return sb.toString()
    }

    /**
     * span refers to the edited XML; raw is the heading text unescaped and trimmed.
     */
    private data class H(val level: Int, val span: Span, val raw: String)
    /**
     * number is the label written into the heading, and bookmark, when present, links the
     * table-of-contents entry to it.
     */
    private data class FinalHeading(val level: Int, val number: String, val title: String, val bookmark: String?)

    /**
     * Reads headings from the already edited XML, strips their old number, renames them and writes
     * labels such as "3." and "3.2". The new entries then replace the table of contents.
     */
    private fun renumberHeadingsAndFixToc(docXml: String, input: ProcInput): String {
        val paras = tagSpans(docXml, "p")
        val heads = mutableListOf<H>()
        for (p in paras) {
            val style = pStyleOf(p.xml)
            val lvl = when {
                style.equals("Heading1", true) -> 1
                style.equals("Heading2", true) -> 2
                else -> continue
            }
            val raw = unescapeXmlText(textOf(p.xml)).trim()
            if (raw.isNotEmpty()) heads.add(H(lvl, p, raw))
        }
        if (heads.isEmpty()) return docXml

        val topic = topicPhrase(input.title)
        val titleNorm = input.title.lowercase()
        /**
         * True when the title does not mention scaffolding; only then are "scaffold" words in
         * headings replaced by the topic.
         */
        val scaffoldTopic = !titleNorm.contains("scaffold")

        val renumber = mutableListOf<Edit>()
        val finals = mutableListOf<FinalHeading>()
        var n1 = 0
        var n2 = 0
        var prefix = ""

        for (h in heads) {
            val title = renamedTitle(scaffoldTopic, topic, h.raw)
            // The heading's own bookmark name, from the template or from sectionBlock, used as the
            // table-of-contents link target.
            val bookmark = Regex("<w:bookmarkStart[^>]*w:name=\"([^\"]+)\"")
                .find(h.span.xml)?.groupValues?.get(1)

            if (h.level == 1) {
                // A new Heading1 restarts sub-numbering, so the first Heading2 under "3." becomes
                // "3.1".
                n1++; n2 = 0
                prefix = n1.toString()
                val num = "$n1."
                finals.add(FinalHeading(1, num, title, bookmark))
                // numPr is removed so Word's list numbering does not add a second number in front
                // of the written one.
                val headXml = stripNumPr(h.span.xml)
                renumber.add(Edit(h.span.start, h.span.end, rewriteParaText(headXml, "$num $title")))
            } else {
                val isChecklist = title.lowercase().contains("checklist")
                // A checklist sub-heading is numbered like the next top-level section.
                val num = if (isChecklist) {
                    "${n1 + 1}."
                } else {
                    n2++
                    "$prefix.$n2"
                }
                finals.add(FinalHeading(2, num, title, bookmark))
                val headXml = stripNumPr(h.span.xml)
                renumber.add(Edit(h.span.start, h.span.end, rewriteParaText(headXml, "$num $title")))
            }
        }

        val xml = applyEdits(docXml, renumber)
        return rebuildToc(xml, finals)
    }

    private fun rebuildToc(docXml: String, finals: List<FinalHeading>): String {
        // Only paragraphs whose style is exactly TOC1 or TOC2 form the table of contents;
        // everything from the first to the last of them is replaced.
        val tocParas = tagSpans(docXml, "p").filter {
            val s = pStyleOf(it.xml); s == "TOC1" || s == "TOC2"
        }
        if (tocParas.isEmpty() || finals.isEmpty()) return docXml

        val t1First = tocParas.firstOrNull { pStyleOf(it.xml) == "TOC1" }
        val t1Last = tocParas.lastOrNull { pStyleOf(it.xml) == "TOC1" }
        val t2Last = tocParas.lastOrNull { pStyleOf(it.xml) == "TOC2" }

        val newTocXml = buildString {
            finals.forEachIndexed { i, f ->
                val model = when {
                    i == 0 && f.level == 1 && t1First != null -> t1First.xml
                    f.level == 1 -> t1Last?.xml ?: t2Last?.xml
                    else -> t2Last?.xml ?: t1Last?.xml
                } ?: return@forEachIndexed
                append(tocParaFor(model, f))
            }
        }
        if (newTocXml.isEmpty()) return docXml

        val regionStart = tocParas.first().start
        val regionEnd = tocParas.last().end
        return docXml.substring(0, regionStart) + newTocXml + docXml.substring(regionEnd)
    }

    /**
     * With a bookmark, the hyperlink anchor and the PAGEREF target are pointed at it; without one,
     * hyperlink wrappers are removed and their content kept.
     */
    private fun tocParaFor(mxml: String, f: FinalHeading): String {
        val styleVal = if (f.level == 1) "TOC1" else "TOC2"
        val step1 = mxml.replace(Regex("<w:pStyle w:val=\"TOC[12]\""), "<w:pStyle w:val=\"$styleVal\"")
        var step2 = f.bookmark?.let { bm ->
            val s = step1.replace(Regex("w:anchor=\"[^\"]*\""), "w:anchor=\"$bm\"")
            s.replace(Regex("PAGEREF _Toc[^ \\\\]+"), "PAGEREF $bm")
        } ?: step1.replace(Regex("<w:hyperlink[^>]*>(.*?)</w:hyperlink>", RegexOption.DOT_MATCHES_ALL), "$1")

        val numLabel = if (f.level == 1) f.number else "${f.number} "
        val ts = Regex("<w:t[^>]*>([^<]*)</w:t>").findAll(step2).toList()
        if (ts.isEmpty()) return step2
        // The first w:t gets the number, the second the title and the last keeps its text, while
        // others are emptied. Example: model texts ["1.", "Purpose", "3"] for heading 2.1 "Scope"
        // give ["2.1 ", "Scope", "3"]. With exactly two w:t the last-run rule wins, so the title
        // is not written.
        val edits = ts.mapIndexed { i, m ->
            val text = when {
                i == 0 -> numLabel
                i == ts.size - 1 -> m.groupValues[1]   // last run keeps its original text
                i == 1 -> f.title
                else -> ""
            }
            Edit(m.range.first, m.range.last + 1, setTText(m.value, text))
        }
        return applyEdits(step2, edits)
    }

    private fun renamedTitle(scaffoldTopic: Boolean, topic: String, raw: String): String {
        // Example: "2.1 Scope" and "4. Hazards" lose their numbers. With topic "Crane Lifting",
        // "Scaffold Inspection" then becomes "Crane Lifting Inspection".
        var title = raw.replace(Regex("^(\\d+(?:\\.\\d+)?)\\.?\\s+"), "").trim()
        if (scaffoldTopic && topic.isNotBlank()) {
            title = title.replace(Regex("(?i)\\bscaffold(?:ing)?\\b"), topic)
        }
        return title
    }

    private fun isQuestionRow(rowXml: String): Boolean {
        val cells = cellsOf(rowXml)
        if (cells.isEmpty()) return false
        // A row counts as a question only if its first cell is all digits, such as "3"; a header
        // cell "No." fails.
        return Regex("\\d+").matches(cellPlainText(cells[0].xml))
    }

    private fun mapSection(input: ProcInput, filled: BooleanArray, fbTitle: String): Int? {
        val keys = sectionKeys(fbTitle)
        if (keys.isEmpty()) return null
        // Takes the first unplaced section whose heading contains any key and marks it placed, so
        // two template headings with the same key receive successive sections.
        input.sections.forEachIndexed { i, s ->
            if (!filled[i] && keys.any { k -> norm(s.heading).contains(k) }) {
                filled[i] = true; return i
            }
        }
        return null
    }

    /**
     * First list: non-PPE steps; second list: PPE steps; both keep their input order.
     */
    private fun splitSteps(texts: List<String>): Pair<List<String>, List<String>> =
        texts.partition { !isPpeStep(it) }

    /**
     * Steps are renumbered from 1 and numPr is removed from each replacement so only the written
     * number shows; deletion edits stay empty.
     */
    private fun numberedEdits(spans: List<Span>, texts: List<String>): List<Edit> =
        rewriteParaRun(spans, numberSteps(texts)).map {
            Edit(it.start, it.end, stripNumPr(it.replacement))
        }
}
