package com.ralterel.app

import java.io.ByteArrayOutputStream
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object JsaFill {

    fun jsaTableOf(doc: GenDocument): GenTable? {
        for (s in doc.sections) {
            val t = s.table ?: continue
            val h = t.headers
            if (h.isEmpty()) continue
            val n = h.map(::norm)
            // This check is looser than headerMap: column order is not checked and any header
            // containing "step" counts. The first matching section wins.
            val stepI = n.indexOfFirst { it.contains("jobstep") || it.contains("step") || it.contains("task") || it.contains("activity") }
            val hazI  = n.indexOfFirst { it.contains("hazard") }
            val ctrlI = n.indexOfFirst { it.contains("control") || it.contains("prevent") || it.contains("mitigat") }
            if (stepI >= 0 && hazI >= 0 && ctrlI >= 0) return t
        }
        return null
    }

    private fun rezip(parts: Map<String, ByteArray>): ByteArray {
        val bos = ByteArrayOutputStream()
        ZipOutputStream(bos).use { zip ->
            for ((name, bytes) in parts) {
                // Entries are written in the map's iteration order.
                zip.putNextEntry(ZipEntry(name))
                zip.write(bytes)
                zip.closeEntry()
            }
        }
        return bos.toByteArray()
    }

    // Lower-cases and keeps only letters and digits, so headers compare loosely.
    private fun norm(s: String): String = s.lowercase(Locale.ROOT).filter { it.isLetterOrDigit() }

    // Drops characters not allowed in XML, then escapes markup characters.
    internal fun esc(s: String): String = s
        .filter { it == '\t' || it == '\n' || it == '\r' || (it.code >= 0x20 && it.code != 0xFFFE && it.code != 0xFFFF) }
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    fun topicPhrase(instruction: String, title: String): String {
        var t = instruction.trim()
        t = t.replace(Regex("^(?i)(generate|make|create|prepare|write|draft|build|produce)\\s+(a\\s+|an\\s+|the\\s+)?"), "").trim()
        t = t.replace(Regex("^(?i)(a\\s+|an\\s+|the\\s+)"), "").trim()
        t = t.trimEnd('.', '!', '?').trim()
        // Falls back to the title. For example, "Job Safety Analysis (JSA) – Scaffolding" gives
        // "Scaffolding".
        if (t.isBlank()) {
            var x = title.trim()
            x = x.replace(Regex("(?i)job safety analysis\\s*(\\(jsa\\))?"), "").trim()
            x = x.replace(Regex("^[—–\\-:\\s]+"), "").trim()
            t = x.replace(Regex("^(?i)(for|of|on)\\s+"), "").trim()
        }
        if (t.isBlank()) return ""
        // Example: "Generate a JSA for welding." becomes "JSA FOR Welding", because words of three
        // letters or fewer are upper-cased.
        return t.split(Regex("\\s+")).joinToString(" ") { w ->
            when {
                w.isEmpty() -> w
                w.any { it.isDigit() } -> w
                w.length <= 3 -> w.uppercase()
                else -> w.replaceFirstChar { it.uppercase() }
            }
        }
    }

    private fun headerMap(headers: List<String>): HeaderMap? {
        val n = headers.map(::norm)
        // A serial-number column only counts when it is one of the first two columns.
        val sno = n.indexOfFirst { it == "no" || it == "sno" || it == "srno" || it == "serial" || it == "sno" || it == "#" }.let { if (it in 0..1) it else -1 }
        // The step column may not be the serial column; when no serial column was found,
        // getOrNull(-1) is null and nothing is excluded.
        val step = n.indexOfFirst {
            (it.contains("jobstep") || it == "step" || it.contains("task") || it.contains("activity")) && it != n.getOrNull(sno)
        }
        if (step < 0) return null
        // Hazard must come after step, and control after hazard. Risk and PPE are optional and are
        // -1 when absent. Example: "S.No | Job Step | Hazards | Risk | Controls | PPE" gives
        // sno=0, step=1, hazard=2, risk=3, control=4, ppe=5.
        val hazard = n.withIndex().firstOrNull { it.index > step && it.value.contains("hazard") }?.index ?: -1
        if (hazard < 0) return null
        val risk = n.withIndex().firstOrNull { it.index > hazard && it.value.contains("risk") }?.index ?: -1
        val control = n.withIndex().firstOrNull {
            it.index > hazard && (it.value.contains("control") || it.value.contains("prevent") || it.value.contains("mitigat"))
        }?.index ?: -1
        if (control < 0) return null
        val ppe = n.withIndex().firstOrNull {
            it.index > control &&
                (it.value.contains("ppe") || it.value.contains("protectiveequipment") || it.value.contains("personnelprotective"))
        }?.index ?: -1
        return HeaderMap(step, hazard, risk, control, ppe, sno)
    }

    private fun aiColumnMap(table: GenTable): HeaderMap? = headerMap(table.headers)

    // Finds the outermost <w:tag> ... </w:tag> elements, skipping self-closing tags and tracking nesting depth.
    private fun tagSpans(xml: String, tag: String): List<Span> {
        // The \b keeps <w:rPr> or <w:rStyle> from matching when tag is "r", and the lookbehind
        // rejects self-closing tags such as <w:r/>.
        val openRe = Regex("<w:$tag\\b[^>]*?(?<!/)>")
        val close = "</w:$tag>"
        val selfCloseRe = Regex("<w:$tag\\b[^>]*/>")
        val out = mutableListOf<Span>()
        var idx = 0
        var depth = 0
        var spanStart = -1
        while (idx < xml.length) {
            val om = openRe.find(xml, idx)
            val ci = xml.indexOf(close, idx)
            if (om == null && ci < 0) break
            val openAt = om?.range?.first ?: Int.MAX_VALUE
            if (om != null && (ci < 0 || openAt < ci)) {
                val isSelf = selfCloseRe.matchAt(xml, om.range.first) != null
                if (!isSelf) {
                    if (depth == 0) spanStart = om.range.first
                    depth++
                }
                idx = om.range.last + 1
            } else {
                // A closing tag seen at depth 0 has no matching open and is skipped without
                // producing a span.
                if (depth > 0) {
                    depth--
                    if (depth == 0 && spanStart >= 0) {
                        // Span end is exclusive and points just past the closing tag, so
                        // substring(start, end) gives the whole element.
                        out.add(Span(spanStart, ci + close.length, xml.substring(spanStart, ci + close.length)))
                        spanStart = -1
                    }
                }
                idx = ci + close.length
            }
        }
        return out
    }

    internal fun textOf(xml: String): String {
        // The captured text is returned still XML-escaped.
        val re = Regex("<w:t[^>]*>([^<]*)</w:t>")
        return re.findAll(xml).joinToString("") { it.groupValues[1] }
    }

    private fun pStyleOf(paraXml: String): String {
        val m = Regex("""<w:pStyle w:val="([^"]+)"""").find(paraXml)
        return m?.groupValues?.get(1) ?: ""
    }

    private fun applyEdits(xml: String, edits: List<Edit>): String {
        var out = xml
        // Edits are applied from the highest start offset down, so each splice leaves the offsets
        // of the edits still to be applied unchanged.
        for (e in edits.sortedByDescending { it.start }) {
            out = out.substring(0, e.start) + e.replacement + out.substring(e.end)
        }
        return out
    }

    private val T_ELEM = Regex("<w:t[^>]*>[^<]*</w:t>")
    // Puts the text into the first <w:t> of the run and empties the others.
    private fun setTText(runXml: String, escaped: String): String {
        var first = true
        return T_ELEM.replace(runXml) { mr ->
            val tag = Regex("<w:t[^>]*>").find(mr.value)?.value ?: "<w:t xml:space=\"preserve\">"
            val t = if (first) { first = false; "$tag$escaped</w:t>" } else "$tag</w:t>"
            t
        }
    }

    internal fun rewriteParaText(paraXml: String, newText: String): String {
        if (!MarkdownDocx.hasMarkdown(newText)) return rewriteParaPlainText(paraXml, newText)
        val lines = MarkdownDocx.lines(newText)
        if (lines.size == 1 || lines.none { MarkdownDocx.isBulletLine(it) }) {
            return rewriteParaLine(paraXml, newText, MarkdownDocx.isBulletLine(newText))
        }
        // Several bullet lines produce one copy of the paragraph per line.
        return lines.joinToString("") { rewriteParaLine(paraXml, it, MarkdownDocx.isBulletLine(it)) }
    }

    internal fun rewriteParaLine(paraXml: String, line: String, bullet: Boolean): String {
        val runs = tagSpans(paraXml, "r")
        if (runs.isEmpty()) {
            val runsXml = MarkdownDocx.lineRuns(line, bullet, "", { esc(it) })
            return paraXml.replace("</w:p>", runsXml + "</w:p>")
        }
        val firstText = runs.indexOfFirst { T_ELEM.containsMatchIn(it.xml) }
        if (firstText < 0) {
            val runsXml = MarkdownDocx.lineRuns(line, bullet, "", { esc(it) })
            return paraXml.replace("</w:p>", runsXml + "</w:p>")
        }
        val firstSpan = runs[firstText]
        // A first run that isn't simple is kept, and the markdown is flattened to plain text.
        if (!MarkdownDocx.isSimpleTextRun(firstSpan.xml)) {
            return rewriteParaPlainText(paraXml, MarkdownDocx.plainJoined(line, bullet))
        }
        // The new runs copy the first text run's formatting.
        val rPr = Regex("<w:rPr>.*?</w:rPr>", RegexOption.DOT_MATCHES_ALL).find(firstSpan.xml)?.value ?: ""
        val newRuns = MarkdownDocx.lineRuns(line, bullet, rPr, { esc(it) })
        val edits = ArrayList<Edit>(runs.size)
        for ((i, s) in runs.withIndex()) {
            // Later runs keep their markup with empty text, so run structure and formatting
            // outside the text stay in place.
            val rep = if (i == firstText) newRuns else setTText(s.xml, "")
            edits.add(Edit(s.start, s.end, rep))
        }
        var out = paraXml
        for (e in edits.sortedByDescending { it.start }) {
            out = out.substring(0, e.start) + e.replacement + out.substring(e.end)
        }
        return out
    }

}
