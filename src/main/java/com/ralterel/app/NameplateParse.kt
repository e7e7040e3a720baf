/*
 * Pulls a model designation out of multi-line nameplate text in two passes: first the words after
 * a MODEL/TYPE label, up to a measurement or warning word; failing that, the first token mixing
 * letters and digits. The model then picks the first short line that also carries other words, and
 * all three values are returned in one NameplateResult.
 */
package com.ralterel.app

object NameplateParse {

    // “MODEL/TYPE (NO.) : <designation>” — captures the designation after the label.
    private val labelLine = Regex(
        """(?i)^\s*(MODEL|MOD\.?|TYPE|TYP\.?)(?![\p{L}\d])(\s+(NO\.?|NR\.?|NUMBER))?\s*[:#\-]?\s*(.+?)\s*$"""
    )
    /**
     * A number, with an optional decimal part, followed directly by a unit, such as "230V" or
     * "1,5kW"; such a token ends a label's designation.
     */
    private val measurementToken = Regex("""(?i)^\d+([.,]\d+)?(V|VAC|VDC|W|KW|A|AH|MAH|HZ|RPM|MM|CM|M|KG|G|LBS?|BAR|PSI|NM|KVA)$""")
    /**
     * At least three characters holding a letter and a digit, so "X200" matches but "ABC" and
     * "2024" do not.
     */
    private val modelToken = Regex("""^(?=.*\p{L})(?=.*\d)[\p{L}\d][\p{L}\d./\-]{2,}$""")
    private val warningStart = Regex("""(?i)^\s*(CAUTION|WARNING|DANGER|NOTE|ATTENTION)\b""")

    private val labelWord = Regex("""(?i)\b(MODEL|MOD|TYPE|TYP|NO|NR|NUMBER)\b""")

    fun parse(text: String?): NameplateResult {
        val raw = text?.trim().orEmpty()
        if (raw.isEmpty()) return NameplateResult("", null, "")
        val lines = raw.lines().map { it.trim() }.filter { it.isNotEmpty() }

        var model = ""

        // Pass 1: text after a MODEL/TYPE (NO.) label.
        for (ln in lines) {
            val m = labelLine.find(ln) ?: continue
            val rest = m.groupValues[4]
            val words = rest.split(Regex("\\s+")).filter { it.isNotEmpty() }
            val keep = ArrayList<String>()
            for (w in words) {
                val cleaned = w.trimEnd(',', ';', ':', '.')
                if (cleaned.isEmpty()) continue
                // For "Model: X200 230V" this keeps "X200". If the first word already stops it,
                // keep stays empty and the next label line is tried.
                if (measurementToken.matches(cleaned) || warningStart.containsMatchIn(cleaned)) break
                keep.add(cleaned)
            }
            if (keep.isNotEmpty()) {
                model = keep.joinToString(" ")
                break
            }
        }

        // Pass 2: the first token matching modelToken but not measurementToken (skip warning lines).
        if (model.isEmpty()) {
            outer@ for (ln in lines) {
                if (warningStart.containsMatchIn(ln)) continue
                for (w in Regex("\\s+").split(ln)) {
                    val t = w.trimEnd(',', ';', ':', '.')
                    // Measurement tokens like "50Hz" also pass modelToken, so they are excluded
                    // here.
                    if (modelToken.matches(t) && !measurementToken.matches(t)) {
                        model = t
                        break@outer
                    }
                }
            }
        }

        // Name suggestion: the first short line (at most 60 chars) that carries the model
        // together with other words of at least two characters.
        var nameSuggestion: String? = null
        if (model.isNotEmpty()) {
            for (ln in lines) {
                if (ln.length > 60) continue
                if (!ln.contains(model, ignoreCase = true)) continue
                // For "Model: X200" nothing of two characters survives once the model and label
                // words are removed, so that line is passed over.
                val desc = ln.replace(model, "", ignoreCase = true)
                val descWords = labelWord.replace(desc, " ").replace(Regex("[^\\p{L}\\p{N}]+"), " ")
                    .split(Regex("\\s+")).filter { it.length >= 2 }
                if (descWords.isNotEmpty()) {
                    nameSuggestion = ln
                    break
                }
            }
        }

        return NameplateResult(model, nameSuggestion, raw)
    }
}
