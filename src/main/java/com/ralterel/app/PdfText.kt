package com.ralterel.app

import java.io.ByteArrayOutputStream
import java.util.zip.Inflater

/**
 * Minimal, dependency-free PDF TEXT extractor.
 *
 * We collect text shown by the content-stream operators:
 *   Tj   — (literal string) Tj
 *   TJ   — [ (string) (string) ... ] TJ
 * Everything is returned as "source order" lines for the parser to interpret. This is NOT a full
 * PDF layout engine; only literal strings are read, so PDFs with unusual encodings yield little text.
 */
object PdfText {

    fun extract(bytes: ByteArray): String {
        if (bytes.size < 5 || !String(bytes, 0, 5, Charsets.ISO_8859_1).startsWith("%PDF")) return ""
        // ISO-8859-1 maps each byte to one char, so converting stream bodies back to bytes
        // restores them exactly.
        val whole = String(bytes, Charsets.ISO_8859_1)

        val sb = StringBuilder()
        // Find every stream..endstream, inflate if possible, then pull shown-text operators.
        val streamRe = Regex("""(?s)stream\r?\n(.*?)\r?\nendstream""")
        for (m in streamRe.findAll(whole)) {
            val raw = m.groupValues[1].toByteArray(Charsets.ISO_8859_1)
            val dec = inflateOrNull(raw) ?: raw          // streams that don't inflate are used as-is
            sb.append(extractShownText(String(dec, Charsets.ISO_8859_1)))
        }
        return sb.toString()
            .replace(Regex("[ \t]+"), " ")
            .replace(Regex("\n{3,}"), "\n\n")
            .trim()
    }

    /** Upper bound on the bytes inflated from a single stream; output beyond it is not read. */
    private const val MAX_INFLATED_BYTES = 32 * 1024 * 1024

    private fun inflateOrNull(data: ByteArray): ByteArray? {
        // The zlib-wrapped stream is tried first, then raw deflate. If both yield no bytes, the
        // caller uses the stream undecoded.
        for (nowrap in listOf(false, true)) {            // zlib-wrapped, then raw deflate
            try {
                val inf = Inflater(nowrap)
                inf.setInput(data)
                val out = ByteArrayOutputStream()
                val buf = ByteArray(8192)
                // The cap is 32 × 1024 × 1024 = 33,554,432 bytes. Output reaching it is returned
                // truncated, not rejected.
                while (!inf.finished() && out.size() < MAX_INFLATED_BYTES) {
                    val n = inf.inflate(buf, 0, minOf(buf.size, MAX_INFLATED_BYTES - out.size()))
                    // Zero output means the inflater needs more input or a dictionary. Decoding
                    // stops with what it has.
                    if (n <= 0) break
                    out.write(buf, 0, n)
                }
                inf.end()
                val b = out.toByteArray()
                if (b.isNotEmpty()) return b
            } catch (_: Exception) { /* try next mode */ }
        }
        return null
    }

    // --- operator scanner ---------------------------------------------------
    private val tjRe = Regex("""(?s)(\((?:\\.|[^\\()])*\))\s*Tj""")
    private val tjArrRe = Regex("""(?s)\[(.*?)\]\s*TJ""")
    private val strRe = Regex("""\((?:\\.|[^\\()])*\)""")

    /** Returns shown text in source order (Tj and TJ literal strings concatenated, then newline). */
    private fun extractShownText(content: String): String {
        val buf = StringBuilder()
        // We iterate matches in document order by overall index; collect (pos, text)
        val ops = mutableListOf<Pair<Int, String>>()
        // Match start offsets are recorded so Tj and TJ text can be merged in stream order.
        tjRe.findAll(content).forEach { m -> ops.add(m.range.first to unescape(m.groupValues[1])) }
        tjArrRe.findAll(content).forEach { m ->
            val inner = m.groupValues[1]
            // Strings in a TJ array are joined with no separator, and the numeric spacing entries
            // between them are ignored.
            val s = strRe.findAll(inner).joinToString("") { unescape(it.value) }
            if (s.isNotEmpty()) ops.add(m.range.first to s)
        }
        // Sorting by offset interleaves Tj and TJ text. Blank strings are dropped.
        ops.sortedBy { it.first }.forEach { (_, s) ->
            if (s.isNotBlank()) { buf.append(s); buf.append('\n') }
        }
        return buf.toString()
    }

    /** Unescape a PDF literal string token like "(Hello\\ World)" → text. Handles \n \t \( \) \\ and \ddd octal; \r is dropped. */
    fun unescape(literal: String): String {
        var body = literal
        if (body.startsWith("(")) body = body.removePrefix("(")
        if (body.endsWith(")")) body = body.dropLast(1)
        val out = StringBuilder()
        var i = 0
        while (i < body.length) {
            val c = body[i]
            // A backslash as the last character is kept literally. Escapes not listed, such as \b,
            // yield the letter alone.
            if (c == '\\' && i + 1 < body.length) {
                val n = body[i + 1]
                when (n) {
                    'n' -> { out.append('\n'); i += 2 }
                    'r' -> { i += 2 }
                    't' -> { out.append(' '); i += 2 }
                    '(' -> { out.append('('); i += 2 }
                    ')' -> { out.append(')'); i += 2 }
                    '\\' -> { out.append('\\'); i += 2 }
                    in '0'..'7' -> {
                        // up to 3 octal digits
                        var j = i + 1; var v = 0; var count = 0
                        // For example, \101 reads 1×64 + 0×8 + 1 = 65, which is 'A'. A fourth
                        // digit is left as plain text.
                        while (j < body.length && count < 3 && body[j] in '0'..'7') {
                            v = v * 8 + (body[j] - '0'); j++; count++
                        }
                        out.append(v.toChar()); i = j
                    }
                    else -> { out.append(n); i += 2 }
                }
            } else { out.append(c); i++ }
        }
        return out.toString()
    }
}
