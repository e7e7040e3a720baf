package com.ralterel.app

/**
 * Markdown-to-Word-run logic: the bold parser and run/line emitters that turn
 * inline `**bold**` Markdown into runs.
 *
 * Package-internal; pure Markdown→run logic with no Android dependencies.
 */
internal object MarkdownDocx {

    /** One run of bold-or-not text, as produced by [segments]. */
    data class Seg(val text: String, val bold: Boolean) {
        override fun toString(): String = "" + text + ", bold=" + bold + ")"
    }

    /** Split Markdown into ordered segments by `**bold**` spans. Markers are
     *  unwrapped, never displayed, and body text is not touched. */
    fun segments(text: String): List<Seg> {
        val out = ArrayList<Seg>()
        val plain = StringBuilder()
        fun flushPlain() { if (plain.isNotEmpty()) { out.add(Seg(plain.toString(), false)); plain.setLength(0) } }
        var i = 0
        while (i < text.length) {
            // Longest marker first so `***x***` reads as one bold span, not two empty `**`s.
            val marker = when { text.startsWith("***", i) -> "***"; text.startsWith("**", i) -> "**"; text.startsWith("__", i) -> "__"; else -> null }
            if (marker == null) { plain.append(text[i]); i++; continue }
            val close = text.indexOf(marker, i + marker.length)
            if (close < 0) { i += marker.length; continue }
            val bold = text.substring(i + marker.length, close)
            if (bold.isEmpty()) { i += marker.length; continue }   // empty — not a span
            flushPlain(); out.add(Seg(bold, true))
            i = close + marker.length
        }
        flushPlain()
        return out
    }

    /** A `* item` bullet line (`*` then a space or tab — not `**`). */
    fun isBulletLine(line: String): Boolean =
        line.length > 1 && line[0] == '*' && (line[1] == ' ' || line[1] == '\t')

    /** The body of a bullet line with its leading `*` dropped. */
    fun bulletText(line: String): String = line.drop(1).trimStart(' ', '\t')

    /** Does the whole run match the simple single-text-run pattern? */
    fun isSimpleTextRun(runXml: String): Boolean =
        Regex("<w:r(?:\\s[^>]*)?>(?:<w:rPr>(?:(?!</w:rPr>).)*</w:rPr>)?<w:t(?:\\s[^>]*)?>[^<]*</w:t></w:r>", RegexOption.DOT_MATCHES_ALL).matches(runXml)

    /** Block text as flat text with the `**` markers unwrapped — for contexts that
     *  cannot carry runs. A bold span's own markup is dropped but its words survive. */
    fun plainJoined(text: String, bullet: Boolean = false): String {
        val body = if (bullet && isBulletLine(text)) bulletText(text) else text
        val joined = segments(body).joinToString("") { it.text }
        return if (bullet) "• " + joined else joined
    }

    /** Split a block value into lines. */
    fun lines(text: String): List<String> =
        text.split("\n").map { it.trimEnd('\r') }

    /** Does this block value carry any inline `**bold**`, `__bold__` or `* bullet`? */
    fun hasMarkdown(text: String): Boolean =
        text.contains("**") || text.contains("__") || lines(text).any { isBulletLine(it) }

    /** Bold variant of a run's properties. An empty rPr becomes a bold-only rPr; an explicit
     *  `<w:b w:val="false"/>` is removed. */
    fun boldRPr(rPr: String): String {
        if (rPr.isEmpty()) return "<w:rPr><w:b/></w:rPr>"
        if (rPr.contains("<w:b w:val=\"false\"/>")) return rPr.replace("<w:b w:val=\"false\"/>", "")
        if (rPr.contains("<w:b/>")) return rPr
        val open = rPr.indexOf("<w:rPr>")
        if (open < 0) return rPr
        val at = open + 7
        return rPr.substring(0, at) + "<w:b/>" + rPr.substring(at)
    }

    /** The runs for ONE line of a block's text: the inline `**…**` spans. An empty
     *  line gives "" , or for a bullet an empty run carrying [baseRPr] and [tOpen].
     *  [tOpen] is the run's `<w:t>` opening tag. */
    fun lineRuns(line: String, bullet: Boolean, baseRPr: String, esc: (String) -> String,
                 tOpen: String = "<w:t xml:space=\"preserve\">"): String {
        val body = if (bullet && isBulletLine(line)) bulletText(line) else line
        val segs = segments(body)
        if (segs.isEmpty()) {
            return if (bullet) "<w:r>" + baseRPr + tOpen + "</w:t></w:r>" else ""
        }
        val first = segs.first()
        val withPrefix = if (bullet) first.copy(text = "• " + first.text) else first
        return runsXml(listOf(withPrefix) + segs.drop(1), baseRPr, esc, tOpen)
    }

    fun runsXml(segs: List<Seg>, baseRPr: String, esc: (String) -> String,
                tOpen: String = "<w:t xml:space=\"preserve\">"): String {
        val sb = StringBuilder()
        for (s in segs) {
            if (s.text.isEmpty()) continue
            val rPr = if (s.bold) boldRPr(baseRPr) else baseRPr
            sb.append("<w:r>").append(rPr)
              .append(tOpen).append(esc(s.text)).append("</w:t></w:r>")
        }
        return sb.toString()
    }
}
