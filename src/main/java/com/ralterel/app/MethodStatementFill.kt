package com.ralterel.app

import kotlin.jvm.internal.Ref

/**
 * Method-statement (.docx) fill support: rewrites the text of the template's paragraphs and
 * table rows in place, keeping their formatting, and flattens drawings and text boxes into
 * plain runs (with the template owner's brand scrubbed from their text).
 */
object MethodStatementFill {

    /** Replace [start, end) of a part's XML with [replacement]; start == end inserts. */
    data class Edit(val start: Int, val end: Int, val replacement: String)

    /** An element's span in a part's XML (end exclusive) and its XML. */
    data class Span(val start: Int, val end: Int, val xml: String)

    /** One top-level body element: a paragraph ("p") or a table ("tbl"). */
    data class BodyItem(val kind: String, val start: Int, val end: Int, val xml: String)

    private val T_ELEM = Regex("<w:t(\\s[^>]*)?>([^<]*)</w:t>")

    fun escape(s: String): String = s
        .filter { it == '\t' || it == '\n' || it == '\r' || (it.code >= 0x20 && it.code != 0xFFFE && it.code != 0xFFFF) }
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    /** `&amp;` is decoded last, so "&amp;lt;" becomes "&lt;", not "<". */
    fun unescape(s: String): String =
        s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
            .replace("&apos;", "'").replace("&amp;", "&")

    /** Outermost `<w:tag>` elements of [xml], nesting counted; self-closing tags are skipped. */
    private fun tagSpans(xml: String, tag: String): List<Span> {
        // A close that ends where the next element opens sorts first, so siblings never nest.
        val events = (Regex("<w:$tag(?=[\\s>])[^>]*(?<!/)>").findAll(xml).map { it.range.first to true } +
            Regex("</w:$tag>").findAll(xml).map { it.range.last + 1 to false }).sortedWith(compareBy({ it.first }, { it.second }))
        val out = ArrayList<Span>()
        var depth = 0
        var start = -1
        for ((at, open) in events) {
            if (open) { if (depth++ == 0) start = at } else if (depth > 0 && --depth == 0) out += Span(start, at, xml.substring(start, at))
        }
        return out.sortedWith(SpanStartAscending())
    }

    private fun applyEdits(xml: String, edits: List<Edit>): String {
        var out = xml
        // Latest first, so each splice leaves the offsets of the edits still to come unchanged.
        for (e in edits.sortedWith(EditEmptyThen(EditStartDescending()))) {
            out = out.substring(0, e.start) + e.replacement + out.substring(e.end)
        }
        return out
    }

    /**
     * The paragraph with [newText] in place of its own. Plain text goes into the first text run
     * and empties the others; Markdown becomes runs, one copy of the paragraph per line when the
     * text holds bullet lines.
     */
    fun rewriteParaText(paraXml: String, newText: String): String {
        if (!MarkdownDocx.hasMarkdown(newText)) return rewriteParaPlainText(paraXml, newText)
        val lines = MarkdownDocx.lines(newText)
        if (lines.size == 1 || lines.none { MarkdownDocx.isBulletLine(it) }) {
            return rewriteParaLine(paraXml, newText, MarkdownDocx.isBulletLine(newText))
        }
        return lines.joinToString("", transform = MethodStatementParaTextLine(paraXml))
    }

    private fun rewriteParaPlainText(paraXml: String, newText: String): String {
        val runs = tagSpans(paraXml, "r")
        val keep = runs.indexOfFirst { T_ELEM.containsMatchIn(it.xml) }
        if (keep < 0) return paraXml.replace("</w:p>",
            "<w:r><w:t xml:space=\"preserve\">${escape(newText)}</w:t></w:r></w:p>")
        val edits = runs.mapIndexed { i, s -> Edit(s.start, s.end, setTText(s.xml, if (i == keep) newText else "")) }
        var out = paraXml
        for (e in edits.sortedWith(RewriteParaPlainTextComparator<Edit>())) out = out.substring(0, e.start) + e.replacement + out.substring(e.end)
        return out
    }

    /** The run with [text] in its first `<w:t>` (spaces kept) and its other `<w:t>` emptied. */
    private fun setTText(runXml: String, text: String): String {
        val first = Ref.BooleanRef().apply { element = true }
        return T_ELEM.replace(runXml) { m ->
            if (first.element) { first.element = false; "<w:t xml:space=\"preserve\">${escape(text)}</w:t>" }
            else "<w:t${m.groupValues[1]}></w:t>"
        }
    }

    /**
     * One Markdown line as the paragraph's runs, formatted like its first text run, which must be
     * a simple run; otherwise the line goes in flattened to plain text.
     */
    fun rewriteParaLine(paraXml: String, line: String, bullet: Boolean): String {
        val runs = tagSpans(paraXml, "r")
        val first = runs.indexOfFirst { T_ELEM.containsMatchIn(it.xml) }
        if (first < 0) return paraXml.replace("</w:p>",
            MarkdownDocx.lineRuns(line, bullet, "", MethodStatementNewRunsEscaper(this)) + "</w:p>")
        if (!MarkdownDocx.isSimpleTextRun(runs[first].xml)) {
            return rewriteParaPlainText(paraXml, MarkdownDocx.plainJoined(line, bullet))
        }
        val rPr = Regex("<w:rPr>.*?</w:rPr>", RegexOption.DOT_MATCHES_ALL).find(runs[first].xml)?.value ?: ""
        val newRuns = MarkdownDocx.lineRuns(line, bullet, rPr, RewriteParaLineEscaper(this))
        return applyEdits(paraXml, runs.mapIndexed { i, s ->
            Edit(s.start, s.end, if (i == first) newRuns else setTText(s.xml, ""))
        })
    }

    /**
     * The table row with [cells] written into its cells in order: each cell's first paragraph
     * takes the text (a text of several lines takes one copy of that paragraph per line) and its
     * other paragraphs go; cells past the values are emptied, and values past the cells join the
     * last cell on lines of their own.
     */
    fun rewriteRowCells(rowXml: String, cells: List<String>): String {
        val tcs = tagSpans(rowXml, "tc")
        if (tcs.isEmpty()) return rowXml
        val values = tcs.indices.map { i ->
            if (i == tcs.lastIndex && cells.size > tcs.size) cells.drop(i).joinToString("\n") else cells.getOrElse(i) { "" }
        }
        val edits = tcs.mapIndexed { i, tc -> Edit(tc.start, tc.end, rewriteCellText(tc.xml, values[i])) }
        var out = rowXml
        for (e in edits.sortedWith(CellEditStartDescending())) out = out.substring(0, e.start) + e.replacement + out.substring(e.end)
        return out
    }

    private fun rewriteCellText(cellXml: String, text: String): String {
        val paras = tagSpans(cellXml, "p")
        val lines = if (MarkdownDocx.hasMarkdown(text)) listOf(text) else text.split("\n")
        if (paras.isEmpty()) return cellXml.replace("</w:tc>", lines.joinToString("", transform = CellParagraph) + "</w:tc>")
        var out = cellXml
        for (p in paras.drop(1).sortedWith(SpanStartDescending())) out = out.substring(0, p.start) + out.substring(p.end)
        val first = paras.first()
        return out.substring(0, first.start) + lines.joinToString("", transform = NewCellClone(paras)) + out.substring(first.end)
    }

    /**
     * A donor row for a new row of [cellCount] cells: the row at [preferred] when its cell count
     * matches, else the matching row nearest to it; null when none matches.
     */
    fun donorRow(dataRows: List<Span>, preferred: Int, cellCount: Int): Span? =
        dataRows.withIndex()
            .filter { tagSpans(it.value.xml, "tc").size == cellCount }
            .minByOrNull { kotlin.math.abs(it.index - preferred) }?.value

    /** The visible text of a text box's paragraphs, one space between paragraphs. */
    fun flattenTextboxText(xml: String): String =
        tagSpans(xml, "p").map { p -> Regex("<w:t[^>]*>([^<]*)</w:t>").findAll(p.xml).joinToString("", transform = TextOfUnescape).trim() }
            .filter { it.isNotEmpty() }.joinToString(" ")

    /**
     * [text] with every mention of [brand] (any case) removed, and the spaces and separators
     * left hanging by it tidied.
     */
    fun scrubBrandText(text: String, brand: String): String {
        if (brand.isBlank()) return text
        return text.replace(Regex(Regex.escape(brand.trim()), RegexOption.IGNORE_CASE), " ")
            .replace(Regex("\\s+"), " ")
            .replace(Regex("^[\\s|–—:,-]+|[\\s|–—:,-]+$"), "")
    }

    /**
     * A drawing or text box ([m]) flattened into a plain text run, or dropped when it holds no
     * text once [brand] is scrubbed. Sets [had] and adds the kept text, one line per drawing, to
     * [out].
     */
    fun flattenOrDrop(had: Ref.BooleanRef, brand: String?, out: Ref.ObjectRef<String>, m: MatchResult): CharSequence {
        had.element = true
        val raw = flattenTextboxText(m.value)
        val text = if (brand == null) raw else scrubBrandText(raw, brand)
        if (text.isBlank()) return ""
        out.element = if (out.element.isEmpty()) text else out.element + "\n" + text
        return "<w:t xml:space=\"preserve\">" + escape(text) + "</w:t>"
    }
}
