/*
 * Parses worksheet XML by finding each row element with regexes, then each cell inside it, and
 * resolves each cell's text through the shared-strings list the caller passes in. Merge ranges are
 * read separately into bounds keyed by their top-left reference. The column converters and the
 * part-path resolver work on strings alone. No state is held between calls apart from the compiled
 * patterns.
 */
package com.ralterel.app

/**
 * `SheetXml` — pure (no Android) worksheet XML parsing into rows and cells, plus stateless
 * helpers for column letters, merged ranges and package part paths.
 */
object SheetXml {
    /**
     * The lazy body stops at the first closing tag, and DOT_MATCHES_ALL lets a row span lines.
     */
    private val ROW_RE = Regex("""<row\b[^>]*?(?:/>|>.*?</row>)""", RegexOption.DOT_MATCHES_ALL)
    private val CELL_RE = Regex("""<c\b[^>]*?(?:/>|>.*?</c>)""", RegexOption.DOT_MATCHES_ALL)
    private val ATTR_RE = Regex("""([A-Za-z:]+)="([^"]*)"""")

    /** Column letter(s) -> 0-based column index ("A" -> 0, "AA" -> 26). */
    fun colIndex(letters: String): Int {
        var n = 0
        // For example, "AB" gives 1, then 1*26+2 = 28, and minus one is 27; only uppercase letters
        // map correctly.
        for (ch in letters) n = n * 26 + (ch.code - 'A'.code + 1)
        return n - 1
    }

    /** 0-based column index -> letter(s) (0 -> "A", 26 -> "AA"). */
    fun colLetters(index: Int): String {
        var n = index + 1; val sb = StringBuilder()
        // For example, index 27: n=28 gives 'B', then n=1 gives 'A', so the result is "AB".
        while (n > 0) { val r = (n - 1) % 26; sb.insert(0, ('A'.code + r).toChar()); n = (n - 1) / 26 }
        return sb.toString()
    }

    fun parseRows(xml: String, shared: List<String>): List<XRow> =
        ROW_RE.findAll(xml).mapNotNull { m ->
            val raw = m.value
            // The first r="digits" in the match is the row tag's own, and rows without it are
            // dropped.
            val num = Regex("""\br="(\d+)"""").find(raw)?.groupValues?.get(1)?.toIntOrNull()
                ?: return@mapNotNull null
            val cells = CELL_RE.findAll(raw).map { parseCell(it.value, shared) }.toList()
            XRow(num, raw, cells)
        }.toList()

    fun parseCell(raw: String, shared: List<String>): XCell {
        val a = HashMap<String, String>()
        // Attributes are read only from the opening tag.
        for (am in ATTR_RE.findAll(raw.substringBefore('>'))) a[am.groupValues[1]] = am.groupValues[2]
        val ref = a["r"] ?: ""
        val refMatch = Regex("""^([A-Z]+)(\d+)""").find(ref)
        // A missing or malformed ref gives column 0 and row 0.
        val col = refMatch?.let { colIndex(it.groupValues[1]) } ?: 0
        val rowNum = refMatch?.groupValues?.get(2)?.toIntOrNull() ?: 0
        val ty = a["t"]
        val fm = Regex("""<f\b[^>]*>(.*?)</f>""", RegexOption.DOT_MATCHES_ALL).find(raw)?.groupValues?.get(1)
            ?.let { unescape(it) }
        val vm = Regex("""<v\b[^>]*>(.*?)</v>""", RegexOption.DOT_MATCHES_ALL).find(raw)?.groupValues?.get(1)
        // A shared index out of range gives null, inline strings join every t run, and other types
        // keep the raw v text.
        val value = when (ty) {
            "s" -> vm?.toIntOrNull()?.let { shared.getOrNull(it) }
            "inlineStr" -> Regex("""<t\b[^>]*>(.*?)</t>""", RegexOption.DOT_MATCHES_ALL).findAll(raw)
                .joinToString("") { unescape(it.groupValues[1]) }
            "str" -> vm?.let { unescape(it) }
            else -> vm
        }
        return XCell(ref, col, rowNum, a["s"]?.toIntOrNull(), ty, raw, value, fm)
    }

    fun parseMerges(xml: String): Map<String, IntArray> {
        val out = LinkedHashMap<String, IntArray>()
        for (m in Regex("""<mergeCell ref="([A-Z]+)(\d+):([A-Z]+)(\d+)"""").findAll(xml))
            // Values are startCol, startRow, endCol, endRow, with 0-based columns and rows as
            // written.
            out[m.groupValues[1] + m.groupValues[2]] = intArrayOf(
                colIndex(m.groupValues[1]), m.groupValues[2].toInt(),
                colIndex(m.groupValues[3]), m.groupValues[4].toInt())
        return out
    }

    /**
     * Replacing &amp; last keeps "&amp;lt;" as "&lt;".
     */
    fun unescape(s: String) = s.replace("&lt;", "<").replace("&gt;", ">")
        .replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&")

    fun resolvePart(baseDir: String, target: String): String {
        if (target.startsWith("/")) return target.trimStart('/')
        val parts = baseDir.split('/').filter { it.isNotEmpty() }.toMutableList()
        // For example, "xl/worksheets" with "../media/a.png" gives "xl/media/a.png"; ".." above
        // the root is ignored.
        for (p in target.split('/')) when (p) {
            ".." -> if (parts.isNotEmpty()) parts.removeAt(parts.size - 1)
            "." -> { }
            else -> if (p.isNotEmpty()) parts.add(p)
        }
        return parts.joinToString("/")
    }
}
