package com.ralterel.app

// Extração de texto para documentos "Office" (OOXML) - OFFLINE, sem dependências:
//   .docx -> parágrafos de texto (w:p/w:t) do word/document.xml
//   .xlsx -> primeira planilha encontrada como GRADE de linhas/colunas (sharedStrings + inline strings)
// As células numéricas (fórmulas) caem em <v> (valor CALCULADO em cache no ficheiro).
object DocExtract {
    fun blocksFor(bytes: ByteArray, fileName: String): List<DocView.Block> = when {
        fileName.endsWith(".docx", true) ->
            docxParagraphs(bytes).map { DocView.Block.Para(it) }
        fileName.endsWith(".xlsx", true) ->
            xlsxRows(bytes).takeIf { it.isNotEmpty() }
                ?.let { listOf(DocView.Block.Table(emptyList(), it)) } ?: emptyList()
        else -> emptyList()
    }

    /**
     * (\s[^>]*)? stops <w:pPr> from matching as a paragraph. In tRe it likewise keeps <w:tab> out.
     */
    private val pRe = Regex("""(?s)<w:p(\s[^>]*)?>.*?</w:p>""")
    private val tRe = Regex("""(?s)<w:t(\s[^>]*)?>([^<]*)</w:t>""")
    private val siRe = Regex("""(?s)<si>(.*?)</si>""")
    private val siTRe = Regex("""(?s)<t(\s[^>]*)?>([^<]*)</t>""")
    private val rowRe = Regex("""(?s)<row(\s[^>]*)?>(.*?)</row>""")
    private val cellRe = Regex("""(?s)<c\s([^>]*?)(?:/>|>(.*?)</c>)""")
    private val vRe = Regex("""(?s)<v>([^<]*)</v>""")

    // Número máximo de colunas numa planilha OOXML (A..XFD).
    private const val MAX_COLS = 16384

    fun docxParagraphs(bytes: ByteArray): List<String> {
        val xml = TemplateReport.unzip(bytes)["word/document.xml"]?.toString(Charsets.UTF_8)
            ?: return emptyList()
        return pRe.findAll(xml).mapNotNull { p ->
            val text = tRe.findAll(p.value).joinToString("") { unescape(it.groupValues[2]) }
            text.trim().takeIf { it.isNotEmpty() }
        }.toList()
    }

    private fun sharedStrings(xml: String?): List<String> {
        if (xml == null) return emptyList()
        return siRe.findAll(xml).map { si ->
            siTRe.findAll(si.groupValues[1]).joinToString("") { unescape(it.groupValues[2]) }
        }.toList()
    }

    /**
     * Turns letters into a zero-based column by base-26 with no zero digit, e.g. "AB" -> 1*26+2 =
     * 28 -> 27. Stops at the first non-letter.
     */
    private fun colIndex(ref: String): Int {
        var n = 0
        for (ch in ref) {
            if (ch !in 'A'..'Z') break
            n = n * 26 + (ch - 'A' + 1)
            if (n > MAX_COLS) return -1
        }
        return n - 1
    }

    /** xlsx -> linhas da primeira planilha xl/worksheets/sheetN.xml encontrada no arquivo.
     *  Ordem colunar posicional pela referência (A1,B1,..). Linhas em branco são ignoradas
     *  e o resultado fica limitado a 200 linhas. */
    fun xlsxRows(bytes: ByteArray): List<List<String>> {
        val zip = TemplateReport.unzip(bytes)
        val shared = sharedStrings(zip["xl/sharedStrings.xml"]?.toString(Charsets.UTF_8))
        // Takes whichever sheetN.xml key the map yields first, which is not necessarily sheet1.
        val sheetKey = zip.keys.firstOrNull { it.matches(Regex("xl/worksheets/sheet\\d+\\.xml")) }
            ?: return emptyList()
        val sheet = zip[sheetKey]?.toString(Charsets.UTF_8) ?: return emptyList()
        val rows = mutableListOf<List<String>>()
        for (rowM in rowRe.findAll(sheet)) {
            val byCol = HashMap<Int, String>()
            var maxCol = -1
            for (cm in cellRe.findAll(rowM.groupValues[2])) {
                val attrs = cm.groupValues[1]
                val inner = cm.groupValues[2]
                val ref = Regex("""r="([A-Z]+)\d+"""").find(attrs)?.groupValues?.get(1)
                // A cell with no r="A1"-style reference goes one column right of the rightmost
                // cell seen so far in this row.
                val col = if (ref != null) colIndex(ref) else maxCol + 1
                // Skips cells whose letters pass the XFD limit (colIndex gives -1). This keeps the
                // (0..maxCol) grid from growing past MAX_COLS entries.
                if (col !in 0 until MAX_COLS) continue
                val type = Regex("""t="(\w+)"""").find(attrs)?.groupValues?.get(1)
                val value = when (type) {
                    "s" -> vRe.find(inner)?.groupValues?.get(1)?.trim()
                        ?.toIntOrNull()?.let { shared.getOrNull(it) } ?: ""
                    "inlineStr" -> siTRe.findAll(inner).joinToString("") { unescape(it.groupValues[2]) }
                    else -> vRe.find(inner)?.groupValues?.get(1)?.let(::unescape).orEmpty()
                }
                byCol[col] = value
                if (col > maxCol) maxCol = col
            }
            if (maxCol < 0) continue
            // Columns with no cell become "", so values stay at their column position.
            val cells = (0..maxCol).map { byCol[it].orEmpty() }
            if (cells.any { it.isNotBlank() }) rows.add(cells)
            // Only non-blank rows count toward the 200 cap.
            if (rows.size >= 200) break
        }
        return rows
    }

    fun unescape(s: String): String {
        var t = s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
        t = Regex("""&#x([0-9a-fA-F]+);""").replace(t) {
            it.groupValues[1].toIntOrNull(16)?.toChar()?.toString() ?: it.value
        }
        t = Regex("""&#(\d+);""").replace(t) {
            it.groupValues[1].toIntOrNull()?.toChar()?.toString() ?: it.value
        }
        // &amp; is decoded last, so "&amp;lt;" becomes the literal text "&lt;" and not "<".
        return t.replace("&amp;", "&")
    }
}
