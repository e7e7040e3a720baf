package com.ralterel.app

import java.io.ByteArrayInputStream
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.jvm.internal.Ref
import org.xml.sax.ErrorHandler
import org.xml.sax.InputSource
import org.xml.sax.SAXParseException

/**
 * UniversalFill — any document type into the user's attached company format, and the quality
 * gates every delivered file passes.
 *
 * A fresh fill puts an [AgnosticFill.AgnosticModel] into the attached docx, xlsx or pptx in
 * place ([freshOutcome]); a shaped fill writes the document in the attached sample's outline —
 * its headings, tables and approval block — when the sample is a finished document of another
 * topic ([shapedFreshOutcome]). Either way the bytes go through the gates before a byte is
 * handed back:
 *  - G1 container: a readable package of its format, every edited part well-formed, not the
 *    attached file unchanged;
 *  - G2 title: the document's title is in the document (the sample's own title replaced);
 *  - G3 records: every record placed;
 *  - G4 numbers: every number the instruction gives is in the document;
 *  - G5 photos: photos that were asked for and attached have a picture in the file;
 *  - G6 leftovers: no unfilled marker and none of the sample's own values left;
 *  - G7 format: the sample's styles, page set-up, headers/footers, pictures and sheets kept;
 *  - G8 overflow: no text box overflows (boxes shrink their text down to 60 % first).
 * Precedence: a container fault (G1) stands alone — the other gates read a file that cannot
 * be read — and each fault is reported once.
 */
object UniversalFill {

    /** The result of a fill or revision: empty [bytes] whenever the gate did not pass. */
    data class UOutcome(
        val bytes: ByteArray,
        val format: String,
        val gate: GateReport,
        val recordsComplete: Int,
        val recordsTotal: Int,
        val topic: String,
    )

    /** What the gates found, one line each, and the notes shown with the result. */
    data class GateReport(
        val passed: Boolean,
        val structure: String,
        val recordsLine: String,
        val sampleLine: String,
        val excelLine: String,
        val notes: List<String>,
    )

    /** What the shared format gates (G1–G7) check. [recordsLine] is the number of records
     *  placed; [photosNA] the pictures in the file, or -1 when no photos were attached. */
    data class SharedGateInput(
        val format: String,
        val bytes: ByteArray,
        val sampleBytes: ByteArray,
        val originalInstruction: String,
        val recordsLine: Int,
        val recordsTotal: Int,
        val recordsFillAttempted: Boolean,
        val wantsPhotos: Boolean,
        val photosNA: Int,
        val docTitle: String,
        val sampleTitle: String,
        val checkMediaValues: Boolean,
    )

    /** One gate fault: the gate ("G1"…"G7") and what is wrong. */
    data class GateIssue(val gate: String, val text: String)

    /** The overflow gate's result: fixed bytes (null when nothing needed fixing), faults, notes. */
    data class Gated(val bytes: ByteArray?, val failures: List<String>, val notes: List<String>)

    /** A value of the attached sample still in the filled file: where and in what words. */
    data class StaleHit(val value: String, val location: String, val context: String)

    /** One content item of a campaign deck: its heading and description lines. */
    data class CampaignItem(val heading: String, val lines: List<String> = emptyList())

    /** One text paragraph of a slide: slide and shape (0-based) and its place in the shape. */
    data class PptxSlotPara(val slide: Int, val shape: Int, val paraIndex: Int, val text: String)

    /** A heading of the sample's outline, with its paragraph XML and span in the body. */
    data class OutlineHeading(val text: String, val level: Int, val xml: String, val start: Int, val end: Int)

    /** A table of the sample's outline: its header cells, XML, span and the heading it sits
     *  under (-1: before the first heading). */
    data class SampleOutlineTable(val headers: List<String>, val xml: String, val start: Int, val end: Int, val afterHeading: Int)

    /** The sample's outline: headings and tables in body order. */
    data class SampleOutline(val headings: List<OutlineHeading>, val tables: List<SampleOutlineTable>)

    /** A shared-string or numeric cell value. */
    val XLSX_V = Regex("<v>([^<]*)</v>")

    /** A cell's type attribute (s, str, inlineStr, b, e, n). */
    val XLSX_T_ATTR = Regex("\\st=\"([^\"]*)\"")

    val GENERIC_APPROVAL_ROLES: Set<String> get() = AgnosticFill.GENERIC_APPROVAL_ROLES

    /** Lower-case words that document headings are made of; a heading word one edit away from
     *  exactly one of these is a typo of it. */
    val HEADING_WORDS: Set<String> = setOf(
        "purpose", "scope", "introduction", "overview", "objective", "objectives", "background",
        "responsibilities", "responsibility", "definitions", "abbreviations", "references",
        "procedure", "procedures", "process", "method", "methodology", "sequence", "hazards",
        "hazard", "controls", "control", "measures", "emergency", "response", "preparedness",
        "training", "competency", "competence", "awareness", "monitoring", "inspection",
        "inspections", "review", "approval", "approvals", "summary", "conclusion",
        "conclusions", "recommendations", "recommendation", "findings", "observations", "actions",
        "corrective", "preventive", "preventative", "resources", "equipment", "materials",
        "environmental", "environment", "quality", "permit", "permits", "requirements",
        "arrangements", "communication", "consultation", "welfare", "health", "safety",
        "management", "assessment", "analysis", "appendix", "appendices", "distribution",
        "revision", "document", "records", "legislation", "legal", "organisation",
        "organization", "schedule", "budget", "incident", "investigation", "lessons", "learned",
        "details", "description", "location", "project", "personnel", "supervision",
        "interface", "handling", "storage", "delivery", "submissions", "technical", "general",
        "policy", "statement", "commitment", "improvement", "continual", "performance",
        "reporting", "evaluation", "identification", "mitigation", "residual", "likelihood",
        "severity", "matrix", "activities", "activity", "signature", "prepared", "reviewed",
        "approved", "contractor", "subcontractors", "security", "fire", "first", "medical",
        "lifting", "scaffolding", "excavation", "electrical", "working", "height", "confined",
        "spaces", "traffic", "housekeeping", "waste", "noise", "chemical", "tools",
    )

    private val DOT = RegexOption.DOT_MATCHES_ALL

    // ── XML text helpers (one implementation, in AgnosticFill) ──────────────────

    fun esc(s: String): String = AgnosticFill.esc(s)
    fun unesc(s: String): String = AgnosticFill.unesc(s)
    fun docxParaText(xml: String): String = AgnosticFill.docxParaText(xml)
    fun docxCellText(xml: String): String = AgnosticFill.docxCellText(xml)
    fun normGateValue(s: String): String = AgnosticFill.normGateValue(s)
    fun docxParaWithLine(paraXml: String, line: String, bullet: Boolean): String =
        AgnosticFill.docxParaWithLine(paraXml, line, bullet)

    /** Word or slide text runs: group 1 the tag, group 2 the escaped text. */
    private val OUTLINE_T = Regex("""<(w:t|a:t)(?:\s[^>]*)?>([^<]*)</\1>""")
    private val A_T = Regex("""<a:t(?:\s[^>]*)?>([^<]*)</a:t>""")

    /** Outline text: entities decoded, no-break spaces plain. */
    fun outlineUnesc(s: String): String = unesc(s).replace('\u00A0', ' ')

    /** The text of a Word or slide paragraph as the outline reads it. */
    fun outlineParaText(xml: String): String = OUTLINE_T.findAll(xml).joinToString("", transform = OutlineParaText)

    // ── Prompt blocks ───────────────────────────────────────────────────────────

    /** The report an instruction asks for: "none" unless it says report; then investigation,
     *  incident, inspection, audit, progress or general. */
    fun reportKindOf(instruction: String): String {
        val p = RomanUrduLexicon.padNorm(instruction)
        if (!p.contains(" report ") && !p.contains(" reports ")) return "none"
        return when {
            p.contains(" investigation ") || p.contains(" root cause ") -> "investigation"
            p.contains(" incident ") || p.contains(" accident ") || p.contains(" near miss ") ||
                RomanUrduLexicon.containsAny(p, RomanUrduLexicon.KIND_INCIDENT) -> "incident"
            p.contains(" inspection ") || p.contains(" walkthrough ") || p.contains(" walk through ") ||
                p.contains(" site visit ") -> "inspection"
            p.contains(" audit ") -> "audit"
            p.contains(" progress ") || p.contains(" monthly ") || p.contains(" weekly ") ||
                p.contains(" daily ") -> "progress"
            else -> "general"
        }
    }

    /** The section structure a report of [kind] follows. */
    fun reportStructureBlock(kind: String): String = "REPORT STRUCTURE — write it as a report, in this order: " + when (kind) {
        "investigation" -> "1) Summary of the event, 2) Background and people involved (roles only), 3) Sequence of events, " +
            "4) Evidence gathered, 5) Immediate causes, 6) Root causes, 7) Corrective and preventive actions as a table " +
            "(action, owner, target date), 8) Lessons learned, 9) Review and approval."
        "incident" -> "1) Incident details (what, when, where), 2) Description of the event, 3) Injuries and damage, " +
            "4) Immediate actions taken, 5) Causes, 6) Corrective actions as a table (action, owner, target date), " +
            "7) Review and approval."
        "inspection" -> "1) Inspection details (site, area, date, inspected by), 2) Summary of findings, " +
            "3) Observations as a table (no., observation, risk, action, responsible, status), 4) Good practices seen, " +
            "5) Recommendations, 6) Sign-off."
        "audit" -> "1) Audit scope and criteria, 2) Audit team and method, 3) Summary of results, " +
            "4) Findings as a table (no., requirement, finding, grade, action), 5) Conclusions, 6) Sign-off."
        "progress" -> "1) Summary of the period, 2) Key figures (man-hours, incidents, inspections, trainings) as a table, " +
            "3) Work done in the period, 4) Issues and actions, 5) Plan for the next period."
        else -> "1) Introduction and purpose, 2) Background, 3) Findings, 4) Analysis, 5) Conclusions, 6) Recommendations."
    } + " Every table row is one record; copy every figure from the instruction exactly."

    /** Does the instruction ask for a designed, good-looking document? */
    fun designRequested(instruction: String): Boolean {
        val p = RomanUrduLexicon.padNorm(instruction)
        return listOf(" design ", " designed ", " beautiful ", " attractive ", " colourful ", " colorful ",
            " stylish ", " premium ", " eye catching ", " professional look ", " modern look ", " well designed ")
            .any { p.contains(it) } || RomanUrduLexicon.containsAny(p, RomanUrduLexicon.DESIGN_WORDS)
    }

    /** The design brief added when the instruction asks for design. */
    fun designBriefBlock(): String =
        "DESIGN BRIEF — the officer asked for a designed document: give it a clear visual hierarchy — a strong " +
            "title, short headed sections, tables with a header row for every structured list, key figures " +
            "pulled out as short bold lines, and bullets instead of long paragraphs where a list reads better. " +
            "Keep the wording formal; design never replaces content, and every section stays complete."

    /** The re-ask after an unusable reply: the same prompt, why the reply failed, and the rules. */
    fun repairDerivationPrompt(prompt: String, reason: String): String =
        "$prompt\n\nYour previous reply could not be used: $reason. Reply again with ONLY the requested JSON " +
            "object, complete and valid, no markdown, no commentary."

    // ── Headings and words ──────────────────────────────────────────────────────

    /** True when [a] and [b] are exactly one edit apart: one letter changed, added, dropped, or
     *  two neighbours swapped. */
    fun editDistanceOne(a: String, b: String): Boolean {
        if (a == b || Math.abs(a.length - b.length) > 1) return false
        if (a.length == b.length) {
            val diff = a.indices.filter { a[it] != b[it] }
            return diff.size == 1 || diff.size == 2 && diff[1] == diff[0] + 1 && a[diff[0]] == b[diff[1]] && a[diff[1]] == b[diff[0]]
        }
        val (s, l) = if (a.length < b.length) a to b else b to a
        var i = 0
        while (i < s.length && s[i] == l[i]) i++
        return s.substring(i) == l.substring(i + 1)
    }

    /** Heading numbering: "1.", "1.2", "3 ", "A)", "Section 4 -". */
    internal val NUMBERING = Regex("^\\s*(?:section\\s+)?(?:\\d+(?:\\.\\d+)*\\.?|[A-Za-z][.)])(?:\\s*[-–:])?\\s+")

    private fun headingWords(s: String): List<String> =
        AgnosticFill.normalizeLabel(s.replace(NUMBERING, ""))
            .split(" ").filter { it.isNotEmpty() && it !in setOf("and", "the", "of", "for", "to", "a", "an") }
            .map { if (it.length > 4 && it.endsWith("s")) it.dropLast(1) else it }

    /** Does the model's section key name this sample heading? Numbering, case, punctuation,
     *  "and"/"&", plurals and a one-letter typo in a long word do not matter. */
    fun headingKeyMatchesSample(key: String, sampleHeading: String): Boolean {
        val k = headingWords(key)
        val h = headingWords(sampleHeading)
        if (k.isEmpty() || k.size != h.size) return false
        return k.indices.all { i -> k[i] == h[i] || k[i].length >= 5 && editDistanceOne(k[i], h[i]) }
    }

    // ── Numbers ─────────────────────────────────────────────────────────────────

    /** The instruction's numbers (as [ReviseFill.instructionNumbers] picks them) that [text]
     *  lacks; digit groups ("1,250", "1 250") count as the plain number. */
    fun missingInstructionNumbers(instruction: String, text: String): List<String> {
        val blob = RomanUrduLexicon.normaliseUrduDigits(text).replace(Regex("""(?<=\d)[, ](?=\d{3}\b)"""), "")
        return ReviseFill.instructionNumbers(instruction).filterNot { n ->
            Regex("""(?<![0-9])${Regex.escape(n)}(?![0-9])""").containsMatchIn(blob)
        }
    }

    private val LABELLED_NUMBER = Regex(
        """(?i)\b(?:program(?:me)?|project|contract|job|po)\s*(?:no\.?|number|num|#|ref(?:erence)?)\s*[:.\-]?\s*([A-Za-z0-9][A-Za-z0-9\-/_.]*\d[A-Za-z0-9\-/_]*)""")
    private val CODE_NUMBER = Regex("""\b[A-Z]{2,6}(?:[-/_][A-Z0-9]{1,10}){2,}\b""")

    /**
     * [s] without the program, project or contract numbers the model made up: a labelled number
     * ("Program No. PRG-4471") or a code of three or more parts ("PCT-2024-118") that
     * [allowText] (the instruction and the project's own values) does not contain.
     */
    fun scrubInventedProgramNumbers(s: String, allowText: String): String {
        val allow = allowText.lowercase()
        fun invented(v: String) = v.any { it.isDigit() } && !allow.contains(v.trimEnd('.', '-', '/').lowercase())
        var out = LABELLED_NUMBER.replace(s) { m ->
            val v = m.groupValues[1]
            if (invented(v)) m.value.substring(0, m.groups[1]!!.range.first - m.range.first).trimEnd() else m.value
        }
        out = CODE_NUMBER.replace(out) { m -> if (invented(m.value)) "" else m.value }
        return if (out == s) s else out.replace(Regex("[ \\t]{2,}"), " ").replace(Regex("\\s+([,.;])"), "$1").replace("()", "").trim()
    }

    // ── Prose repairs ───────────────────────────────────────────────────────────

    private val CLAIM = Regex("""(?i)\b(?:this|the)\s+(?:document|procedure|plan|statement|report|method statement|assessment)\s+(?:covers|includes|contains|sets out|describes|details|addresses)\s+(.+?)[.!]?$""")

    /**
     * A purpose line without claims the document does not keep: a reference to a section
     * number past the last heading or to an appendix the document lacks drops its sentence, and
     * a "this document covers A, B and C" list keeps only what a heading names.
     */
    fun repairPurposeClaims(line: String, headings: List<String>): String {
        val heads = headings.map { AgnosticFill.normalizeLabel(it) }
        val hasAppendix = heads.any { it.contains("appendix") || it.contains("annex") }
        val sentences = line.split(Regex("(?<=[.!?])\\s+"))
        val kept = sentences.mapNotNull { s ->
            val sectionRef = Regex("(?i)\\bsection\\s+(\\d+)").findAll(s).any { it.groupValues[1].toInt() > headings.size }
            if (sectionRef || !hasAppendix && Regex("(?i)\\b(?:appendix|annex)\\b").containsMatchIn(s)) return@mapNotNull null
            val claim = CLAIM.find(s.trim()) ?: return@mapNotNull s
            val items = claim.groupValues[1].split(Regex(",\\s*(?:and\\s+)?|\\s+and\\s+")).map { it.trim() }.filter { it.isNotEmpty() }
            val real = items.filter { item ->
                val n = AgnosticFill.normalizeLabel(item.removePrefix("the ").removePrefix("The "))
                n.isNotEmpty() && heads.any { h -> h.contains(n) || n.contains(h) && h.length >= 4 || headingKeyMatchesSample(item, h) }
            }
            when {
                real.size == items.size -> s
                real.isEmpty() -> null
                else -> s.trim().substring(0, claim.groups[1]!!.range.first) +
                    (if (real.size == 1) real[0] else real.dropLast(1).joinToString(", ") + " and " + real.last()) + "."
            }
        }
        return kept.joinToString(" ").trim()
    }

    /** A line that points at a table the document does not have, pointing at what follows instead. */
    fun rewriteTablePromise(line: String): String {
        // The replacement keeps a capital where the promise opened a sentence.
        fun Regex.keepCase(s: String, to: String) = replace(s) { m ->
            val r = m.groupValues.drop(1).foldIndexed(to) { i, acc, g -> acc.replace("$${i + 1}", g) }
            if (m.value.first().isUpperCase()) r.replaceFirstChar { it.uppercaseChar() } else r
        }
        var s = Regex("(?i)\\s*\\((?:see|refer to)\\s+(?:the\\s+)?table(?:\\s+\\d+|\\s+below)?\\)").replace(line, "")
        s = Regex("(?i)\\b(?:as\\s+)?(?:shown|listed|detailed|set out|given|summari[sz]ed)\\s+in\\s+the\\s+(?:following\\s+)?table(?:\\s+below)?").keepCase(s, "as set out below")
        s = Regex("(?i)\\bin\\s+the\\s+table\\s+below\\b").keepCase(s, "below")
        s = Regex("(?i)\\bthe\\s+(?:following|below)\\s+table\\b").keepCase(s, "the following")
        s = Regex("(?i)\\bthe\\s+table\\s+below\\b").keepCase(s, "the following")
        return Regex("(?i)\\btable\\s+\\d+\\s+(shows|lists|summari[sz]es|sets out)\\b").keepCase(s, "the following $1")
    }

    /** One model from two halves of a generation: the prose of [prose], the tables of [tables];
     *  fields from both, the prose half's values first. */
    fun mergeAgnosticModels(prose: AgnosticFill.AgnosticModel, tables: AgnosticFill.AgnosticModel): AgnosticFill.AgnosticModel =
        AgnosticFill.AgnosticModel(
            title = prose.title.ifBlank { tables.title },
            fields = tables.fields + prose.fields.filterValues { it.isNotBlank() },
            sections = prose.sections.ifEmpty { tables.sections },
            tables = tables.tables.ifEmpty { prose.tables },
        )

    // ── Theme colours ───────────────────────────────────────────────────────────

    /** A theme colour by scheme name ("accent1", "tx1" …) as hex, or every `<a:schemeClr>` of an
     *  XML fragment as `<a:srgbClr>`; what [colors] lacks stays as it is. */
    fun resolveScheme(s: String, colors: Map<String, String>): String {
        val alias = mapOf("tx1" to "dk1", "bg1" to "lt1", "tx2" to "dk2", "bg2" to "lt2")
        fun hex(name: String) = colors[name] ?: alias[name]?.let { colors[it] }
        if (!s.contains('<')) return hex(s.trim()) ?: s
        return Regex("<a:schemeClr val=\"([^\"]+)\"\\s*(/>|>(.*?)</a:schemeClr>)", DOT).replace(s) { m ->
            val h = hex(m.groupValues[1]) ?: return@replace m.value
            if (m.groupValues[2] == "/>") "<a:srgbClr val=\"$h\"/>" else "<a:srgbClr val=\"$h\">${m.groupValues[3]}</a:srgbClr>"
        }
    }

    private fun themeColors(parts: Map<String, ByteArray>): Map<String, String> {
        val theme = parts.keys.firstOrNull { Regex("(word|ppt|xl)/theme/theme\\d*\\.xml").matches(it) } ?: return emptyMap()
        val xml = parts.getValue(theme).toString(Charsets.UTF_8)
        val scheme = Regex("<a:clrScheme\\b.*?</a:clrScheme>", DOT).find(xml)?.value ?: return emptyMap()
        return Regex("<a:(dk1|lt1|dk2|lt2|accent\\d|hlink|folHlink)>(.*?)</a:\\1>", DOT).findAll(scheme).mapNotNull { m ->
            val v = Regex("<a:srgbClr val=\"([0-9A-Fa-f]{6})\"").find(m.groupValues[2])?.groupValues?.get(1)
                ?: Regex("lastClr=\"([0-9A-Fa-f]{6})\"").find(m.groupValues[2])?.groupValues?.get(1)
            v?.let { m.groupValues[1] to it.uppercase() }
        }.toMap()
    }

    /** [hex] mixed with white: 0 keeps it, 1 is white. */
    private fun lighten(hex: String, by: Double): String {
        if (!hex.matches(Regex("[0-9A-Fa-f]{6}"))) return "D9D9D9"
        return (0 until 3).joinToString("") { i ->
            val c = hex.substring(i * 2, i * 2 + 2).toInt(16)
            "%02X".format((c + (255 - c) * by).toInt().coerceIn(0, 255))
        }
    }

    // ── Reading a package ───────────────────────────────────────────────────────

    private fun formatOf(bytes: ByteArray): String? {
        val parts = runCatching { OverflowMeasure.unzipParts(bytes) }.getOrNull() ?: return null
        return when {
            parts.containsKey("word/document.xml") -> "docx"
            parts.containsKey("xl/workbook.xml") -> "xlsx"
            parts.containsKey("ppt/presentation.xml") -> "pptx"
            else -> null
        }
    }

    /** The text a reader sees, as (part, paragraph or cell text), in reading order. */
    private fun visibleTexts(parts: Map<String, ByteArray>, format: String): List<Pair<String, String>> {
        val out = ArrayList<Pair<String, String>>()
        fun str(n: String) = parts[n]?.toString(Charsets.UTF_8)
        when (format) {
            "docx" -> (listOf("word/document.xml") + parts.keys.filter { Regex("word/(header|footer)\\d*\\.xml").matches(it) }.sorted())
                .forEach { n -> str(n)?.let { x -> AgnosticFill.PARA_RE.findAll(x).forEach { out += n to docxParaText(it.value) } } }
            "xlsx" -> {
                val sst = AgnosticFill.sharedStrings(parts)
                for ((name, path) in AgnosticFill.xlsxSheets(parts)) str(path)?.let { x ->
                    AgnosticFill.CELL_RE.findAll(x).forEach { out += name to AgnosticFill.xlsxCellText(it.value, sst) }
                }
            }
            "pptx" -> slideOrder(parts).forEach { n ->
                str(n)?.let { x -> AgnosticFill.topSpans(x, "a:p").forEach { (a, b) -> out += n to outlineParaText(x.substring(a, b)) } }
            }
        }
        return out
    }

    /** The title of a Word document: its Title-styled or largest short line, in the body first,
     *  then in its headers; "" when none stands out. */
    fun docxTitleText(bytes: ByteArray): String {
        val parts = OverflowMeasure.unzipParts(bytes)
        val names = listOf("word/document.xml") + parts.keys.filter { Regex("word/header\\d*\\.xml").matches(it) }.sorted()
        for (n in names) {
            val xml = parts[n]?.toString(Charsets.UTF_8) ?: continue
            AgnosticFill.titleParaSpan(xml)?.let { return docxParaText(xml.substring(it.first, it.second)).trim() }
        }
        return ""
    }

    private fun coreTitle(parts: Map<String, ByteArray>): String =
        parts["docProps/core.xml"]?.toString(Charsets.UTF_8)?.let { Regex("<dc:title[^>]*>([^<]*)</dc:title>").find(it)?.groupValues?.get(1) }
            ?.let { unesc(it) } ?: ""

    private fun wellFormed(bytes: ByteArray): Boolean = runCatching {
        val f = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
        val b = f.newDocumentBuilder()
        // External entities and DTDs read as empty, so checking a part opens no file or address.
        b.setEntityResolver { _, _ -> InputSource(StringReader("")) }
        b.setErrorHandler(object : ErrorHandler {
            override fun warning(e: SAXParseException) {}
            override fun error(e: SAXParseException) {}
            override fun fatalError(e: SAXParseException) { throw e }
        })
        b.parse(ByteArrayInputStream(bytes))
        true
    }.getOrDefault(false)

    private fun mediaNames(parts: Map<String, ByteArray>, format: String): List<String> {
        val prefix = when (format) { "docx" -> "word/media/"; "pptx" -> "ppt/media/"; else -> "xl/media/" }
        return parts.keys.filter { it.startsWith(prefix) }.sorted()
    }

    // ── The shared gates G1–G7 ──────────────────────────────────────────────────

    private val MARKER = Regex("""(?i)\[(?:insert|enter|add|type)[^\]]*]|\{\{[^}]*}}|<<[^>]*>>|\blorem ipsum\b|__+[A-Z]+\b|\bto be filled\b|\b(?:insert|enter) (?:name|date|text|details) here\b|\bTBD\b""")

    /** The format invariants every delivered file keeps (G1–G7, see the class comment). */
    fun sharedFormatGateIssues(g: SharedGateInput): List<GateIssue> {
        val out = ArrayList<GateIssue>()
        val parts = runCatching { OverflowMeasure.unzipParts(g.bytes) }.getOrNull()
        val main = when (g.format) { "docx" -> "word/document.xml"; "xlsx" -> "xl/workbook.xml"; "pptx" -> "ppt/presentation.xml"; else -> null }
        if (parts == null || main == null || !parts.containsKey(main)) {
            return listOf(GateIssue("G1", "the file is not a readable ${g.format} package"))
        }
        val xmlParts = parts.keys.filter {
            it == main || Regex("word/(document|header\\d*|footer\\d*)\\.xml|xl/(worksheets/sheet\\d+|sharedStrings)\\.xml|ppt/slides/slide\\d+\\.xml|docProps/core\\.xml").matches(it)
        }
        xmlParts.filterNot { wellFormed(parts.getValue(it)) }.forEach { out += GateIssue("G1", "$it is not well-formed XML") }
        if (g.sampleBytes.isNotEmpty() && g.bytes.contentEquals(g.sampleBytes)) out += GateIssue("G1", "the file is the attached format unchanged")
        if (out.isNotEmpty()) return out

        val texts = visibleTexts(parts, g.format)
        val plain = texts.joinToString("\n") { it.second }
        val blob = normGateValue(plain)

        // G2 — the title.
        val title = normGateValue(g.docTitle)
        if (title.isNotEmpty() && !blob.contains(title) && !(g.format == "xlsx" && normGateValue(coreTitle(parts)) == title)) {
            val sample = normGateValue(g.sampleTitle)
            out += GateIssue("G2", "the title \"${g.docTitle}\" is not in the document" +
                if (sample.isNotEmpty() && sample != title && blob.contains(sample)) " — the attached format's title \"${g.sampleTitle}\" is still in its place" else "")
        }
        // G3 — records.
        if (g.recordsTotal > 0 && (!g.recordsFillAttempted || g.recordsLine < g.recordsTotal)) {
            out += GateIssue("G3", "only ${g.recordsLine} of ${g.recordsTotal} records were placed in the document")
        }
        // G4 — numbers.
        missingInstructionNumbers(g.originalInstruction, plain).forEach {
            out += GateIssue("G4", "number $it from the instruction is missing from the document")
        }
        // G5 — photos.
        if (g.wantsPhotos && g.photosNA == 0) out += GateIssue("G5", "photos were asked for and attached, but the document has no picture")
        // G6 — unfilled markers: new ones, and the sample's own fill-in hints left in place.
        val sampleParts = if (g.sampleBytes.isNotEmpty()) runCatching { OverflowMeasure.unzipParts(g.sampleBytes) }.getOrNull() else null
        val sampleFormat = sampleParts?.let { sp -> if (sp.containsKey(main)) g.format else null }
        val sampleText = if (sampleParts != null && sampleFormat != null) visibleTexts(sampleParts, sampleFormat).joinToString("\n") { it.second } else ""
        val sampleMarkers = MARKER.findAll(sampleText).map { it.value.lowercase() }.groupingBy { it }.eachCount()
        MARKER.findAll(plain).map { it.value }.groupingBy { it.lowercase() }.eachCount().forEach { (m, n) ->
            val inSample = sampleMarkers[m] ?: 0
            if (n > inSample || m.startsWith("[") || m.startsWith("{{") || m.startsWith("<<")) {
                out += GateIssue("G6", "unfilled marker \"$m\" is left in the document")
            }
        }
        // G7 — the attached format kept.
        if (sampleParts != null && sampleFormat != null) {
            fun str(p: Map<String, ByteArray>, n: String) = p[n]?.toString(Charsets.UTF_8) ?: ""
            when (g.format) {
                "docx" -> {
                    if (sampleParts.containsKey("word/styles.xml") && !parts.containsKey("word/styles.xml"))
                        out += GateIssue("G7", "the format's styles were lost")
                    val pg = Regex("<w:pgSz\\b[^>]*>")
                    val a = pg.find(str(sampleParts, "word/document.xml"))?.value
                    val b = pg.find(str(parts, "word/document.xml"))?.value
                    if (a != null && a != b) out += GateIssue("G7", "the page size or orientation differs from the format's")
                    sampleParts.keys.filter { Regex("word/(header|footer)\\d*\\.xml").matches(it) && it !in parts }
                        .forEach { out += GateIssue("G7", "the format's ${it.substringAfter("word/").removeSuffix(".xml")} was lost") }
                }
                "xlsx" -> {
                    val a = AgnosticFill.xlsxSheets(sampleParts).map { it.first }
                    val b = AgnosticFill.xlsxSheets(parts).map { it.first }
                    if (a != b) out += GateIssue("G7", "the workbook's sheets changed (format: ${a.joinToString()}; file: ${b.joinToString()})")
                }
                "pptx" -> {
                    val sz = Regex("<p:sldSz\\b[^>]*>")
                    if (sz.find(str(sampleParts, "ppt/presentation.xml"))?.value != sz.find(str(parts, "ppt/presentation.xml"))?.value)
                        out += GateIssue("G7", "the slide size differs from the format's")
                    if (sampleParts.keys.any { it.startsWith("ppt/theme/") } && parts.keys.none { it.startsWith("ppt/theme/") })
                        out += GateIssue("G7", "the format's theme was lost")
                }
            }
            if (g.checkMediaValues) {
                mediaNames(sampleParts, g.format).filter { (parts[it]?.size ?: 0) == 0 }
                    .forEach { out += GateIssue("G7", "the format's picture ${it.substringAfterLast('/')} was lost") }
            }
        }
        return out
    }

    /** Precedence: a container fault (G1) stands alone; every other fault once, by gate. */
    fun applyGatePrecedence(issues: List<GateIssue>): List<GateIssue> {
        val g1 = issues.filter { it.gate == "G1" }
        if (g1.isNotEmpty()) return g1.distinct()
        return issues.distinct().sortedBy { it.gate }
    }

    // ── G8 overflow ─────────────────────────────────────────────────────────────

    private const val MIN_FONT_SCALE = 0.6

    /**
     * The overflow gate (G8). A slide text box whose text needs more height than it has is set
     * to shrink its text on overflow, down to 60 %; one that still overflows is a fault. A Word
     * table row of exact height too low for its text is let grow ("at least"). Workbooks have
     * no fixed boxes. [Gated.bytes] is null when nothing needed fixing.
     */
    fun overflowGatedBytes(bytes: ByteArray, format: String): Gated = when (format) {
        "pptx" -> pptxOverflow(bytes)
        "docx" -> docxOverflow(bytes)
        else -> Gated(null, emptyList(), emptyList())
    }

    private fun slideNamesByNumber(parts: Map<String, ByteArray>): List<String> =
        parts.keys.mapNotNull { n -> Regex("^ppt/slides/slide(\\d+)\\.xml$").find(n)?.groupValues?.get(1)?.toIntOrNull()?.let { it to n } }
            .sortedBy { it.first }.map { it.second }

    private fun pptxOverflow(bytes: ByteArray): Gated {
        var fills = OverflowMeasure.pptxShapeFills(bytes).filter { it.fillFraction > 1.01 }
        if (fills.isEmpty()) return Gated(null, emptyList(), emptyList())
        val parts = OverflowMeasure.unzipParts(bytes)
        val names = slideNamesByNumber(parts)
        val notes = ArrayList<String>()
        var current = bytes
        repeat(3) {
            if (fills.isEmpty()) return@repeat
            for (f in fills) {
                val n = f.slideLabel.removePrefix("slide ").toIntOrNull()?.let { names.getOrNull(it - 1) } ?: continue
                val scale = (((f.autofitScale ?: 1.0) / f.fillFraction) * 0.97).coerceAtLeast(MIN_FONT_SCALE)
                if (f.autofitScale != null && f.autofitScale <= MIN_FONT_SCALE + 1e-6) continue
                val xml = parts.getValue(n).toString(Charsets.UTF_8)
                parts[n] = setShapeFontScale(xml, f.name, scale).toByteArray()
            }
            current = OverflowMeasure.zipParts(parts)
            fills = OverflowMeasure.pptxShapeFills(current).filter { it.fillFraction > 1.01 }
        }
        val fixedNames = OverflowMeasure.pptxShapeFills(current).filter { it.autofitScale != null && it.autofitScale < 1.0 }
        fixedNames.forEach { notes += "${it.slideLabel}, \"${it.name}\": text set to ${(it.autofitScale!! * 100).toInt()} % to fit its box" }
        val failures = fills.map { "${it.slideLabel}, \"${it.name}\": its text needs ${it.neededHeightPt.toInt()} pt, the box holds ${it.innerHeightPt.toInt()} pt" }
        return Gated(current, failures, notes)
    }

    private fun setShapeFontScale(slideXml: String, name: String, scale: Double): String {
        val sps = AgnosticFill.topSpans(slideXml, "p:sp")
        val edits = sps.mapNotNull { (a, b) ->
            val sp = slideXml.substring(a, b)
            if (Regex("<p:cNvPr[^>]*name=\"([^\"]*)\"").find(sp)?.groupValues?.get(1) != name) return@mapNotNull null
            val body = Regex("<a:bodyPr\\b[^>]*?(?:/>|>.*?</a:bodyPr>)", DOT).find(sp) ?: return@mapNotNull null
            val open = Regex("^<a:bodyPr\\b[^>]*?(?=/?>)").find(body.value)!!.value
            val inner = if (body.value.endsWith("/>") && !body.value.contains("</a:bodyPr>")) "" else
                body.value.substringAfter('>').removeSuffix("</a:bodyPr>")
            val cleaned = inner.replace(Regex("<a:(?:normAutofit|spAutoFit|noAutofit)\\b[^>]*?(?:/>|>.*?</a:(?:normAutofit|spAutoFit|noAutofit)>)", DOT), "")
            val fit = "<a:normAutofit fontScale=\"${(scale * 100000).toInt()}\"/>"
            Triple(a + body.range.first, a + body.range.last + 1, "$open>$fit$cleaned</a:bodyPr>")
        }
        return AgnosticFill.applyEdits(slideXml, edits)
    }

    private fun docxOverflow(bytes: ByteArray): Gated {
        val parts = OverflowMeasure.unzipParts(bytes)
        val xml = parts["word/document.xml"]?.toString(Charsets.UTF_8) ?: return Gated(null, emptyList(), emptyList())
        val rowHeight = Regex("<w:trHeight\\b[^>]*w:val=\"(\\d+)\"[^>]*w:hRule=\"exact\"[^>]*/>|<w:trHeight\\b[^>]*w:hRule=\"exact\"[^>]*w:val=\"(\\d+)\"[^>]*/>")
        val edits = ArrayList<Triple<Int, Int, String>>()
        var grown = 0
        for ((ra, rb) in AgnosticFill.topSpans(xml, "w:tr")) {
            val row = xml.substring(ra, rb)
            val h = rowHeight.find(row) ?: continue
            val heightPt = (h.groupValues[1].ifEmpty { h.groupValues[2] }).toDouble() / 20.0
            val needed = AgnosticFill.topSpans(row, "w:tc").maxOfOrNull { (ca, cb) ->
                val cell = row.substring(ca, cb)
                val w = Regex("<w:tcW\\b[^>]*w:w=\"(\\d+)\"[^>]*w:type=\"dxa\"").find(cell)?.groupValues?.get(1)?.toDouble() ?: return@maxOfOrNull 0.0
                val widthPt = (w / 20.0 - 10.8).coerceAtLeast(10.0)
                AgnosticFill.PARA_RE.findAll(cell).sumOf { p ->
                    val size = Regex("<w:sz w:val=\"(\\d+)\"").find(p.value)?.groupValues?.get(1)?.toDouble()?.div(2) ?: 11.0
                    val text = docxParaText(p.value)
                    OverflowMeasure.wrapTextPt(text, size, widthPt).lines.size * size * 1.15
                }
            } ?: 0.0
            if (needed > heightPt + 0.5) {
                edits += Triple(ra + h.range.first, ra + h.range.last + 1, h.value.replace("w:hRule=\"exact\"", "w:hRule=\"atLeast\""))
                grown++
            }
        }
        if (edits.isEmpty()) return Gated(null, emptyList(), emptyList())
        parts["word/document.xml"] = AgnosticFill.applyEdits(xml, edits).toByteArray()
        return Gated(OverflowMeasure.zipParts(parts), emptyList(), listOf("$grown fixed-height table row(s) let grow to fit their text"))
    }

    // ── Fresh fill ──────────────────────────────────────────────────────────────

    private fun failed(format: String, topic: String, notes: List<String>, structure: String) = UOutcome(
        ByteArray(0), format, GateReport(false, structure, "records 0/0", "not checked", "not checked", notes), 0, 0, topic)

    private fun allowText(instruction: String, p: Project): String =
        listOf(instruction, p.name, p.programNumber, p.contractor, p.assetName, p.destinationLocation, p.location).joinToString(" ")

    /** The model as it is filled: invented program numbers scrubbed, the title set, and the
     *  project's own values and the date under the labels a format uses for them. */
    private fun prepared(model: AgnosticFill.AgnosticModel, title: String, p: Project, date: String, allow: String): AgnosticFill.AgnosticModel {
        val scrub = ScrubWithAllow(allow)
        val defaults = linkedMapOf(
            "Project" to p.name, "Project Name" to p.name, "Contractor" to p.contractor,
            "Location" to p.destinationLocation.ifBlank { p.location }, "Site" to p.destinationLocation.ifBlank { p.location },
            "Program Number" to p.programNumber, "Programme Number" to p.programNumber, "Project Number" to p.programNumber,
            "Program No" to p.programNumber, "Subsidiary" to p.subsidiary, "Functional Group" to p.functionalGroup,
            "Asset" to p.assetName, "Date" to date, "Report Date" to date, "Issue Date" to date,
        ).filterValues { it.isNotBlank() }
        val have = model.fields.keys.map { AgnosticFill.normalizeLabel(it) }.toSet()
        val fields = LinkedHashMap<String, String>()
        model.fields.forEach { (k, v) -> fields[k] = scrub(v) }
        defaults.forEach { (k, v) -> if (AgnosticFill.normalizeLabel(k) !in have) fields[k] = v }
        return model.copy(
            title = scrub(title.ifBlank { model.title }),
            fields = fields,
            sections = model.sections.map { it.copy(body = it.body.lines().joinToString("\n") { l -> scrub(l) }) },
            tables = model.tables.map { t -> t.copy(rows = t.rows.map { r -> r.map(scrub) }) },
        )
    }

    /** The sample's values that the fill replaced and that are still somewhere in the file. */
    private fun staleHits(bytes: ByteArray, format: String, oldValues: List<String>, model: AgnosticFill.AgnosticModel, instruction: String): List<StaleHit> {
        val modelText = normGateValue(listOf(model.title, instruction).plus(model.fields.values)
            .plus(model.sections.map { it.heading + " " + it.body }).plus(model.tables.flatMap { it.rows.flatten() }).joinToString(" "))
        val olds = oldValues.filter { AgnosticFill.meaningful(it) && !modelText.contains(normGateValue(it)) }
        if (olds.isEmpty()) return emptyList()
        val texts = visibleTexts(OverflowMeasure.unzipParts(bytes), format)
        return olds.mapNotNull { v ->
            val hit = texts.firstOrNull { it.second.contains(v) } ?: return@mapNotNull null
            val at = hit.second.indexOf(v)
            StaleHit(v, hit.first.substringAfterLast('/').removeSuffix(".xml"),
                hit.second.substring(maxOf(0, at - 30), minOf(hit.second.length, at + v.length + 30)).trim())
        }
    }

    /** The gates over a filled file, and the outcome: bytes only when every gate passed. */
    private fun gated(format: String, filled: AgnosticFill.Filled, m: AgnosticFill.AgnosticModel, sample: ByteArray,
                      instruction: String, notes: List<String>, structure: String): UOutcome {
        val report = ArrayList(notes + filled.notes)
        val g8 = overflowGatedBytes(filled.bytes, format)
        val failures = ArrayList<String>()
        failures += g8.failures.map { "[G8] text overflows its box: $it" }
        val bytes = g8.bytes ?: filled.bytes
        report += g8.notes
        val sampleTitle = if (format == "docx") runCatching { docxTitleText(sample) }.getOrDefault("") else ""
        val issues = ArrayList(sharedFormatGateIssues(SharedGateInput(
            format = format, bytes = bytes, sampleBytes = sample, originalInstruction = instruction,
            recordsLine = filled.placed, recordsTotal = filled.total, recordsFillAttempted = true,
            wantsPhotos = false, photosNA = -1, docTitle = m.title, sampleTitle = sampleTitle, checkMediaValues = true)))
        val stale = staleHits(bytes, format, filled.oldValues, m, instruction)
        if (stale.isNotEmpty()) issues += GateIssue("G6", "the attached format's own values are still in the document: " +
            stale.joinToString("; ", transform = StaleHitSummary))
        failures += applyGatePrecedence(issues).map { "[${it.gate}] ${it.text}" }
        val passed = failures.isEmpty()
        val gate = GateReport(
            passed = passed, structure = structure,
            recordsLine = "records ${filled.placed}/${filled.total}",
            sampleLine = if (stale.isEmpty()) "attached $format format kept, filled in place" else "${stale.size} value(s) of the attached format left",
            excelLine = if (format == "xlsx") filled.excelLine else "not an Excel file",
            notes = report + failures)
        return UOutcome(if (passed) bytes else ByteArray(0), format, gate, filled.placed, filled.total, m.title)
    }

    /**
     * Fill the attached [sample] (docx, xlsx or pptx) in place with [merged]: titled
     * [freshTitle], the project [p]'s values and [date] under the format's labels, and gated.
     */
    fun freshOutcome(merged: AgnosticFill.AgnosticModel, freshTitle: String, p: Project, date: String,
                     notes: List<String>, instruction: String, sample: ByteArray): UOutcome {
        val format = formatOf(sample)
            ?: return failed("", freshTitle, notes + "the attached file is not a docx, xlsx or pptx format", "attached format unreadable")
        val m = prepared(merged, freshTitle, p, date, allowText(instruction, p))
        val filled = try {
            when (format) {
                "docx" -> AgnosticFill.fillDocx(sample, m, lighten(ResolveSchemeFn(themeColors(OverflowMeasure.unzipParts(sample)))("accent1"), 0.6))
                "xlsx" -> AgnosticFill.fillXlsx(sample, m)
                else -> fillPptx(sample, m)
            }
        } catch (e: Exception) {
            return failed(format, m.title, notes + "the attached format could not be filled: ${e.message}", "fill failed")
        }
        val structure = "${m.sections.size} section(s) and ${m.tables.size} record table(s) filled into the attached $format format"
        return gated(format, filled, m, sample, instruction, notes, structure)
    }

    // ── Shaped fill ─────────────────────────────────────────────────────────────

    /** The sample's outline: its body headings and tables, in body order. */
    private fun sampleOutline(xml: String): SampleOutline {
        val paras = AgnosticFill.bodyParas(xml)
        val events = paras.filter { it.level > 0 }.map { OutlineEvent('h', it.start, it.xml) } +
            AgnosticFill.parseTables(xml).map { OutlineEvent('t', it.start, it.xml) }
        val heads = ArrayList<OutlineHeading>()
        val tables = ArrayList<SampleOutlineTable>()
        for (e in events.sortedWith(OutlineEventIndexComparator)) {
            if (e.kind == 'h') {
                val p = paras.first { it.start == e.index }
                heads += OutlineHeading(p.text.trim(), p.level, p.xml, p.start, p.end)
            } else {
                val t = AgnosticFill.parseTables(e.xml).first()
                tables += SampleOutlineTable(t.rows.firstOrNull()?.cells ?: emptyList(), e.xml, e.index, e.index + e.xml.length, heads.size - 1)
            }
        }
        return SampleOutline(heads, tables)
    }

    private fun correctHeadingSpelling(heading: String): String =
        Regex("[A-Za-z]+").replace(heading, UniversalFillCorrectHeadingSpelling)

    /**
     * Write the document in the attached sample's shape: the sample's front matter (title and
     * cover fields), its headings in order each with the model's section for it, its tables
     * with the model's rows, the model's other sections after them, and the sample's approval
     * block last. A sample heading the model has nothing for is left out with its sample text.
     * Workbooks and slides have no outline to follow and are filled in place.
     */
    fun shapedFreshOutcome(merged: AgnosticFill.AgnosticModel, freshTitle: String, sample: ByteArray, instruction: String,
                           project: Project, date: String, notes: List<String>): UOutcome {
        val format = formatOf(sample)
        if (format != "docx") return freshOutcome(merged, freshTitle, project, date, notes, instruction, sample)
        val m = prepared(merged, freshTitle, project, date, allowText(instruction, project))
        val shaped = try { shapeDocx(sample, m) } catch (e: Exception) {
            return failed(format, m.title, notes + "the attached sample could not be followed: ${e.message}", "shaped fill failed")
        }
        val labelled = try {
            AgnosticFill.fillDocx(shaped.first, m.copy(sections = emptyList(), tables = emptyList()))
        } catch (e: Exception) {
            return failed(format, m.title, notes + "the attached sample could not be filled: ${e.message}", "shaped fill failed")
        }
        val filled = labelled.copy(placed = shaped.second, total = m.tables.sumOf { it.rows.size }, notes = labelled.notes + shaped.third)
        val structure = "written in the attached sample's outline: ${m.sections.size} section(s), ${m.tables.size} table(s)"
        return gated(format, filled, m, sample, instruction, notes, structure)
    }

    /** The shaped document's bytes, the records placed, and notes. */
    private fun shapeDocx(sample: ByteArray, m: AgnosticFill.AgnosticModel): Triple<ByteArray, Int, List<String>> {
        val parts = OverflowMeasure.unzipParts(sample)
        val xml = parts["word/document.xml"]?.toString(Charsets.UTF_8) ?: error("not a Word document")
        val notes = ArrayList<String>()
        val outline = sampleOutline(xml)
        val heads = outline.headings
        val bodyOpen = (Regex("<w:body>").find(xml) ?: error("no document body")).range.last + 1
        val sectStart = Regex("<w:sectPr(?=[\\s>])(?![\\s\\S]*<w:sectPr(?=[\\s>]))").find(xml)?.range?.first ?: xml.lastIndexOf("</w:body>")
        val allTables = AgnosticFill.parseTables(xml)
        val tailStart = allTables.firstOrNull { it.start > (heads.lastOrNull()?.start ?: Int.MAX_VALUE) && AgnosticFill.isApprovalTable(it) }?.start ?: sectStart
        val frontEnd = heads.firstOrNull()?.start ?: tailStart
        val paras = AgnosticFill.bodyParas(xml)
        val bodyTemplate = paras.firstOrNull { it.level == 0 && it.start > frontEnd && it.text.length > 20 }?.xml
            ?: paras.firstOrNull { it.level == 0 && it.text.isNotBlank() }?.xml ?: "<w:p></w:p>"
        val listTemplate = paras.firstOrNull { it.level == 0 && it.xml.contains("<w:numPr>") }?.xml ?: bodyTemplate
        val headingNorms = heads.map { AgnosticFill.normalizeLabel(it.text) }
        val inShape = HeadingKeyMatch(outline, headingNorms)
        val headingTexts = heads.map { it.text } + m.sections.map { it.heading }

        // Each sample heading with the model's section for it.
        val taken = HashSet<Int>()
        val sectionFor = HashMap<Int, AgnosticFill.Section>()
        for (sec in m.sections) {
            if (!inShape(sec.heading)) continue
            val h = AgnosticFill.matchHeading(sec.heading, heads.map { it.text }, taken)
            if (h >= 0) { taken += h; sectionFor[h] = sec }
        }
        val usedTables = HashSet<Int>()
        var placed = 0
        fun fillTable(t: SampleOutlineTable): String? {
            val tt = AgnosticFill.parseTables(t.xml).first()
            m.tables.forEachIndexed { mi, mt ->
                if (mi in usedTables) return@forEachIndexed
                for (hr in 0 until minOf(3, tt.rows.size)) {
                    val cols = AgnosticFill.headerMatch(tt.rows[hr].cells, mt.headers) ?: continue
                    usedTables += mi
                    val (x, complete) = AgnosticFill.fillRecordTable(tt, AgnosticFill.RecordInfo(mi, 0, hr, cols), mt)
                    placed += complete
                    return x
                }
            }
            return null
        }
        val secs = ArrayList<ShapedSec>()
        val sectionXml = ArrayList<String>()
        fun render(s: ShapedSec, headingXml: String, template: String): String {
            val hasTable = s.tabs.isNotEmpty()
            val lines = (s.body ?: "").split("\n").map { it.trimEnd() }.filter { it.isNotBlank() }
                .map { if (hasTable) it else RewriteTablePromiseLine(it).toString() }
                .map { if (Regex("(?i)purpose|scope|introduction").containsMatchIn(s.heading)) RepairPurposeLine(headingTexts)(it).toString() else it }
                .filter { it.isNotBlank() }
            return headingXml + lines.joinToString("", transform = ParaLineWithText(template)) +
                s.listItems.joinToString("", transform = ParaLineWithText(listTemplate)) +
                s.tabs.joinToString("") { it.xml + "<w:p/>" }
        }
        heads.forEachIndexed { i, h ->
            val sec = sectionFor[i]
            val regionEnd = heads.getOrNull(i + 1)?.start ?: tailStart
            val tabs = outline.tables.filter { it.afterHeading == i && it.start < regionEnd }.mapNotNull { t ->
                fillTable(t)?.let { t.copy(xml = it) }
            }
            if (sec == null && tabs.isEmpty()) { notes += "the sample's section \"${h.text}\" was left out — nothing in the document for it"; return@forEachIndexed }
            val lines = sec?.body?.split("\n")?.filter { it.isNotBlank() } ?: emptyList()
            val s = ShapedSec(h.text, lines.filterNot { MarkdownDocx.isBulletLine(it) }.joinToString("\n"), tabs,
                lines.filter { MarkdownDocx.isBulletLine(it) })
            secs += s
            val template = paras.firstOrNull { it.level == 0 && it.start > h.start && it.start < regionEnd && it.text.isNotBlank() }?.xml ?: bodyTemplate
            sectionXml += render(s, h.xml, template)
        }
        // The model's other sections and tables, in the sample's heading style.
        val headTemplate = heads.firstOrNull()?.xml
        for (sec in m.sections) {
            if (sectionFor.values.any { it === sec }) continue
            val heading = correctHeadingSpelling(sec.heading)
            val lines = sec.body.split("\n").filter { it.isNotBlank() }
            val s = ShapedSec(heading, lines.filterNot { MarkdownDocx.isBulletLine(it) }.joinToString("\n"), emptyList(),
                lines.filter { MarkdownDocx.isBulletLine(it) })
            secs += s
            val hx = headTemplate?.let { AgnosticFill.docxParaWithText(it, heading) }
                ?: "<w:p><w:r><w:rPr><w:b/></w:rPr><w:t xml:space=\"preserve\">${esc(heading)}</w:t></w:r></w:p>"
            sectionXml += render(s, hx, bodyTemplate)
        }
        val fill = lighten(resolveScheme("accent1", themeColors(parts)), 0.6)
        m.tables.forEachIndexed { mi, mt ->
            if (mi in usedTables || mt.rows.isEmpty()) return@forEachIndexed
            sectionXml += (if (mt.title.isNotBlank()) AgnosticFill.docxParaWithText(headTemplate ?: bodyTemplate, mt.title) else "") +
                AgnosticFill.newTable(mt, fill)
            placed += mt.rows.size
            notes += "table \"${mt.title.ifBlank { mt.headers.joinToString(" / ") }}\" had no table in the sample — added as a new table"
        }
        val newXml = xml.substring(0, bodyOpen) + xml.substring(bodyOpen, frontEnd) + sectionXml.joinToString("") +
            xml.substring(tailStart)
        parts["word/document.xml"] = newXml.toByteArray()
        if (secs.isEmpty()) notes += "the document has no sections"
        return Triple(OverflowMeasure.zipParts(parts), placed, notes)
    }

    // ── Slides ──────────────────────────────────────────────────────────────────

    /** Slide parts in presentation order (the slide list), else by number. */
    private fun slideOrder(parts: Map<String, ByteArray>): List<String> {
        val pres = parts["ppt/presentation.xml"]?.toString(Charsets.UTF_8)
        val rels = parts["ppt/_rels/presentation.xml.rels"]?.toString(Charsets.UTF_8)
        if (pres != null && rels != null) {
            val ids = Regex("<p:sldId\\b[^>]*r:id=\"([^\"]+)\"").findAll(pres).map { it.groupValues[1] }.toList()
            val order = ids.mapNotNull { id ->
                val rel = Regex("<Relationship\\b[^>]*\\bId=\"${Regex.escape(id)}\"[^>]*>").find(rels)?.value ?: return@mapNotNull null
                Regex("Target=\"([^\"]+)\"").find(rel)?.groupValues?.get(1)?.let { t -> if (t.startsWith("/")) t.drop(1) else "ppt/" + t }
            }.filter { parts.containsKey(it) }
            if (order.isNotEmpty()) return order
        }
        return slideNamesByNumber(parts)
    }

    private fun phType(sp: String): String? = Regex("<p:ph\\b[^>]*?/?>").find(sp)?.value?.let {
        Regex("\\stype=\"([^\"]+)\"").find(it)?.groupValues?.get(1) ?: "body"
    }

    private fun shapeText(sp: String): String =
        AgnosticFill.topSpans(sp, "a:p").joinToString("\n") { (a, b) -> A_T.findAll(sp.substring(a, b)).joinToString("", transform = PptxShapeText) }.trim()

    /** [frag] (a shape or table cell) with one paragraph a line, in its first text paragraph's style. */
    private fun setParas(frag: String, lines: List<String>): String {
        val ps = AgnosticFill.topSpans(frag, "a:p")
        val plain = lines.map { l -> MarkdownDocx.plainJoined(if (MarkdownDocx.isBulletLine(l)) MarkdownDocx.bulletText(l) else l) }
        if (ps.isEmpty()) {
            val at = frag.lastIndexOf("</a:txBody>").takeIf { it >= 0 } ?: return frag
            return frag.substring(0, at) + plain.joinToString("") { "<a:p><a:r><a:t>${esc(it)}</a:t></a:r></a:p>" } + frag.substring(at)
        }
        val tpl = ps.map { frag.substring(it.first, it.second) }.firstOrNull { A_T.containsMatchIn(it) } ?: frag.substring(ps[0].first, ps[0].second)
        val pPr = AgnosticFill.topSpans(tpl, "a:pPr").firstOrNull()?.let { tpl.substring(it.first, it.second) } ?: ""
        val run = AgnosticFill.topSpans(tpl, "a:r").firstOrNull()?.let { tpl.substring(it.first, it.second) } ?: ""
        val rPr = AgnosticFill.topSpans(run, "a:rPr").firstOrNull()?.let { run.substring(it.first, it.second) } ?: ""
        val newParas = plain.ifEmpty { listOf("") }.joinToString("") { t ->
            "<a:p>$pPr" + (if (t.isEmpty()) "" else "<a:r>$rPr<a:t>${esc(t)}</a:t></a:r>") + "</a:p>"
        }
        return frag.substring(0, ps.first().first) + newParas + frag.substring(ps.last().second)
    }

    private fun setShapeText(sp: String, text: String): String =
        if (A_T.containsMatchIn(sp)) A_T.replace(sp, PptxParaTextOnce(Ref.BooleanRef().apply { element = true }, text))
        else setParas(sp, listOf(text))

    /** Copy slide [src] as a new slide right after [after] in the slide list; returns its part name. */
    private fun duplicateSlide(parts: MutableMap<String, ByteArray>, src: String, srcXml: String, after: String): String {
        val n = (slideNamesByNumber(parts).mapNotNull { Regex("slide(\\d+)\\.xml").find(it)?.groupValues?.get(1)?.toInt() }.maxOrNull() ?: 0) + 1
        val name = "ppt/slides/slide$n.xml"
        parts[name] = srcXml.toByteArray()
        val srcRels = src.replace("ppt/slides/", "ppt/slides/_rels/") + ".rels"
        parts[srcRels]?.let { r ->
            parts["ppt/slides/_rels/slide$n.xml.rels"] = r.toString(Charsets.UTF_8)
                .replace(Regex("<Relationship\\b[^>]*notesSlide[^>]*/>"), "").toByteArray()
        }
        val ct = parts.getValue("[Content_Types].xml").toString(Charsets.UTF_8)
        parts["[Content_Types].xml"] = ct.replace("</Types>",
            "<Override PartName=\"/$name\" ContentType=\"application/vnd.openxmlformats-officedocument.presentationml.slide+xml\"/></Types>").toByteArray()
        val relsName = "ppt/_rels/presentation.xml.rels"
        val rels = parts.getValue(relsName).toString(Charsets.UTF_8)
        val rid = "rId" + ((Regex("Id=\"rId(\\d+)\"").findAll(rels).maxOfOrNull { it.groupValues[1].toInt() } ?: 0) + 1)
        parts[relsName] = rels.replace("</Relationships>", "<Relationship Id=\"$rid\" " +
            "Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/slide\" Target=\"slides/slide$n.xml\"/></Relationships>").toByteArray()
        val pres = parts.getValue("ppt/presentation.xml").toString(Charsets.UTF_8)
        val id = (Regex("<p:sldId\\b[^>]*\\bid=\"(\\d+)\"").findAll(pres).maxOfOrNull { it.groupValues[1].toLong() } ?: 255L) + 1
        val afterRid = Regex("<Relationship\\b[^>]*Target=\"${Regex.escape(after.removePrefix("ppt/"))}\"[^>]*>").find(rels)?.value
            ?.let { Regex("\\bId=\"([^\"]+)\"").find(it)?.groupValues?.get(1) }
        val entry = "<p:sldId id=\"$id\" r:id=\"$rid\"/>"
        val anchor = afterRid?.let { Regex("<p:sldId\\b[^>]*r:id=\"${Regex.escape(it)}\"[^>]*/>").find(pres) }
        parts["ppt/presentation.xml"] = (if (anchor != null) pres.replaceRange(anchor.range.last + 1, anchor.range.last + 1, entry)
            else pres.replace("</p:sldIdLst>", "$entry</p:sldIdLst>")).toByteArray()
        return name
    }

    /** Fill slide record tables: the table whose header row names the model's columns. */
    private fun fillSlideTables(xml: String, m: AgnosticFill.AgnosticModel, used: MutableSet<Int>, counts: IntArray): String {
        val edits = ArrayList<Triple<Int, Int, String>>()
        for ((ta, tb) in AgnosticFill.topSpans(xml, "a:tbl")) {
            val tbl = xml.substring(ta, tb)
            val rows = AgnosticFill.topSpans(tbl, "a:tr").map { (a, b) -> tbl.substring(a, b) }
            fun cells(r: String) = AgnosticFill.topSpans(r, "a:tc").map { (a, b) -> r.substring(a, b) }
            for ((mi, mt) in m.tables.withIndex()) {
                if (mi in used) continue
                val hr = (0 until minOf(2, rows.size)).firstOrNull { AgnosticFill.headerMatch(cells(rows[it]).map(::shapeText), mt.headers) != null } ?: continue
                val cols = AgnosticFill.headerMatch(cells(rows[hr]).map(::shapeText), mt.headers)!!
                used += mi
                val template = rows.getOrNull(hr + 1) ?: rows[hr]
                val newRows = mt.rows.joinToString("") { r ->
                    val cs = AgnosticFill.topSpans(template, "a:tc")
                    var out = template
                    for (j in cs.indices.reversed()) {
                        val i = cols.indexOf(j)
                        out = out.replaceRange(cs[j].first, cs[j].second,
                            setParas(out.substring(cs[j].first, cs[j].second), listOf(if (i >= 0) r.getOrElse(i) { "" } else "")))
                    }
                    if (r.indices.all { i -> r[i].isBlank() || cols.getOrElse(i) { -1 } in cs.indices }) counts[0]++
                    out
                }
                val rs = AgnosticFill.topSpans(tbl, "a:tr")
                edits += Triple(ta + rs[hr].second, ta + rs.last().second, newRows)
                break
            }
        }
        return AgnosticFill.applyEdits(xml, edits)
    }

    /**
     * Fill the attached deck: the first slide's title, "Label: value" lines anywhere, each
     * section on the content slide titled for it (else on a blank content slide, else on a copy
     * of the first content slide), and record tables on the slides that have them.
     */
    private fun fillPptx(sample: ByteArray, m: AgnosticFill.AgnosticModel): AgnosticFill.Filled {
        val parts = OverflowMeasure.unzipParts(sample)
        val order = slideOrder(parts)
        if (order.isEmpty()) error("the deck has no slides")
        val notes = ArrayList<String>()
        val old = ArrayList<String>()
        val original = order.associateWith { parts.getValue(it).toString(Charsets.UTF_8) }
        val xmlOf = LinkedHashMap(original)
        val fields = m.fields.mapKeys { AgnosticFill.normalizeLabel(it.key) }.filterKeys { it.isNotEmpty() }

        // Labels, paragraph by paragraph, back to front within each shape.
        for ((si, name) in order.withIndex()) {
            var xml = xmlOf.getValue(name)
            val sps = AgnosticFill.topSpans(xml, "p:sp")
            val slots = sps.withIndex().flatMap { (shi, s) ->
                val sp = xml.substring(s.first, s.second)
                AgnosticFill.topSpans(sp, "a:p").withIndex().map { (pi, p) -> PptxSlotPara(si, shi, pi, outlineParaText(sp.substring(p.first, p.second))) }
            }.filter { it.text.contains(':') }
            val edits = ArrayList<Triple<Int, Int, String>>()
            for (slot in slots.sortedWith(PptxSlotParaDescending<Any>())) {
                val pairs = AgnosticFill.labelPairs(slot.text) ?: continue
                if (pairs.none { AgnosticFill.normalizeLabel(it.first) in fields }) continue
                val olds = ArrayList<String>()
                val rebuilt = pairs.joinToString("   ", transform = FillRebuilt(fields, olds, Ref.BooleanRef()))
                old += olds.filter { AgnosticFill.meaningful(it) }
                val s = sps[slot.shape]
                val p = AgnosticFill.topSpans(xml.substring(s.first, s.second), "a:p")[slot.paraIndex]
                val para = xml.substring(s.first + p.first, s.first + p.second)
                edits += Triple(s.first + p.first, s.first + p.second,
                    if (A_T.containsMatchIn(para)) A_T.replace(para, PptxParaTextOnce(Ref.BooleanRef().apply { element = true }, rebuilt)) else para)
            }
            xml = AgnosticFill.applyEdits(xml, edits)
            xmlOf[name] = xml
        }

        // The title on the first slide.
        if (m.title.isNotBlank()) {
            val first = order.first()
            val xml = xmlOf.getValue(first)
            val sps = AgnosticFill.topSpans(xml, "p:sp")
            val t = sps.firstOrNull { phType(xml.substring(it.first, it.second)) in setOf("title", "ctrTitle") }
                ?: sps.firstOrNull { shapeText(xml.substring(it.first, it.second)).isNotBlank() }
            if (t != null) xmlOf[first] = xml.replaceRange(t.first, t.second, setShapeText(xml.substring(t.first, t.second), m.title))
            else notes += "the first slide has no title box — the title is in the file properties only"
            AgnosticFill.setCoreTitle(parts, m.title)
        }

        // Sections onto content slides.
        class Content(val name: String, val title: Pair<Int, Int>?, val body: Pair<Int, Int>)
        fun contentOf(name: String, xml: String): Content? {
            val sps = AgnosticFill.topSpans(xml, "p:sp")
            val title = sps.firstOrNull { phType(xml.substring(it.first, it.second)) in setOf("title", "ctrTitle") }
            val body = sps.firstOrNull { it != title && phType(xml.substring(it.first, it.second)) in setOf("body", "obj", "subTitle") }
                ?: sps.filter { it != title && xml.substring(it.first, it.second).contains("<p:txBody>") }
                    .maxByOrNull { shapeText(xml.substring(it.first, it.second)).length } ?: return null
            return Content(name, title, body)
        }
        val contents = order.drop(1).mapNotNull { n -> contentOf(n, xmlOf.getValue(n)) }
        val titles = contents.map { c -> c.title?.let { shapeText(xmlOf.getValue(c.name).substring(it.first, it.second)) } ?: "" }
        val assigned = HashMap<Int, AgnosticFill.Section>()
        val rest = ArrayList<AgnosticFill.Section>()
        for (sec in m.sections) {
            val i = AgnosticFill.matchHeading(sec.heading, titles, assigned.keys)
            if (i >= 0) assigned[i] = sec else rest += sec
        }
        val blank = Regex("(?i)^(|click to .*|title|slide title|heading|lorem.*)$")
        for (i in contents.indices) if (i !in assigned && rest.isNotEmpty() && blank.matches(titles[i].trim())) assigned[i] = rest.removeAt(0)
        fun fillContent(name: String, c: Content, sec: AgnosticFill.Section, xml: String): String {
            val lines = sec.body.split("\n").map { it.trimEnd() }.filter { it.isNotBlank() }
            val edits = ArrayList<Triple<Int, Int, String>>()
            edits += Triple(c.body.first, c.body.second, setParas(xml.substring(c.body.first, c.body.second), lines))
            c.title?.let { edits += Triple(it.first, it.second, setShapeText(xml.substring(it.first, it.second), sec.heading)) }
            return AgnosticFill.applyEdits(xml, edits)
        }
        for ((i, sec) in assigned) xmlOf[contents[i].name] = fillContent(contents[i].name, contents[i], sec, xmlOf.getValue(contents[i].name))
        order.forEach { parts[it] = xmlOf.getValue(it).toByteArray() }
        if (rest.isNotEmpty()) {
            val tplName = contents.firstOrNull()?.name
            if (tplName == null) notes += "${rest.size} section(s) had no slide to go on"
            else {
                var after = assigned.keys.maxOrNull()?.let { contents[it].name } ?: tplName
                val tplXml = original.getValue(tplName)
                val c = contentOf(tplName, tplXml)!!
                for (sec in rest) {
                    val name = duplicateSlide(parts, tplName, fillContent(tplName, c, sec, tplXml), after)
                    after = name
                }
                notes += "${rest.size} slide(s) added for sections the deck had no slide for"
            }
        }

        // Record tables.
        val used = HashSet<Int>()
        val counts = IntArray(1)
        for (name in slideOrder(parts)) {
            val xml = parts.getValue(name).toString(Charsets.UTF_8)
            val filled = fillSlideTables(xml, m, used, counts)
            if (filled != xml) parts[name] = filled.toByteArray()
        }
        m.tables.indices.filter { it !in used && m.tables[it].rows.isNotEmpty() }.forEach {
            notes += "table \"${m.tables[it].title.ifBlank { m.tables[it].headers.joinToString(" / ") }}\" has no table on the slides to go in"
        }
        return AgnosticFill.Filled(OverflowMeasure.zipParts(parts), counts[0], m.tables.sumOf { it.rows.size }, old.distinct(), notes)
    }
}
