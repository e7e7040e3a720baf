package com.ralterel.app

import java.time.LocalDate
import java.util.Locale

// Pure OCR-text understanding for the passport / ID auto-detect.
// Logic only — Android-free.
object IdScanText {

    /**
     * Matches 5+ characters that start and end with a digit, with spaces allowed inside, so "1 234
     * 567 890" is one run.
     */
    private val digitRun = Regex("\\d[\\d ]{3,}\\d")
    private val isoDate = Regex("(\\d{4})[-/](\\d{1,2})[-/](\\d{1,2})")
    private val dmyDate = Regex("(\\d{1,2})[-/](\\d{1,2})[-/](\\d{4})")

    private fun isoOrNull(y: Int, m: Int, d: Int): String? {
        // Zero-padding lets single-digit OCR parts like 2030-3-5 pass the strict ISO parser as
        // 2030-03-05.
        val iso = "%04d-%02d-%02d".format(Locale.ROOT, y, m, d)
        return if (IdValidation.parseIsoDate(iso) != null) iso else null
    }

    /**
     * Best-effort structured read of OCR'd ID/passport text. Returns a [ScannedDoc]
     * with whatever it could find (empty fields if none), or null when [todayIso]
     * is not a valid date or the text yielded nothing at all. [todayIso] is used
     * to keep only *future* dates as the expiry (id/passport dates of birth are
     * in the past).
     */
    fun parse(text: String, todayIso: String): ScannedDoc? {
        val today = IdValidation.parseIsoDate(todayIso) ?: return null

        var bestId = ""
        var fallbackId = ""
        for (m in digitRun.findAll(text)) {
            val cleaned = m.value.replace(" ", "")
            // The first Saudi-shaped run with a valid checksum wins and ends the scan, whatever
            // its position.
            if (IdValidation.looksSaudi(cleaned) && IdValidation.saudiChecksumValid(cleaned)) {
                bestId = cleaned
                break
            }
            // The fallback keeps the longest digit-only run of 5..20; on equal length the earlier
            // one stays.
            if (cleaned.all { it.isDigit() } && cleaned.length in 5..20 &&
                cleaned.length > fallbackId.length
            ) fallbackId = cleaned
        }
        val nationalId = bestId.ifEmpty { fallbackId }

        var expiry = ""
        var expiryDate: LocalDate? = null
        for (m in isoDate.findAll(text)) {
            val iso = isoOrNull(m.groupValues[1].toInt(), m.groupValues[2].toInt(),
                m.groupValues[3].toInt()) ?: continue
            // isoOrNull only returns a string that already parsed, so this cannot be null.
            val d = IdValidation.parseIsoDate(iso)!!
            // Only dates strictly after today qualify, and the latest of them across both formats
            // becomes the expiry.
            if (d.isAfter(today) && (expiryDate == null || d.isAfter(expiryDate))) {
                expiry = iso; expiryDate = d
            }
        }
        for (m in dmyDate.findAll(text)) {
            // Day-first order: "05/03/2030" becomes 2030-03-05.
            val iso = isoOrNull(m.groupValues[3].toInt(), m.groupValues[2].toInt(),
                m.groupValues[1].toInt()) ?: continue
            val d = IdValidation.parseIsoDate(iso)!!
            if (d.isAfter(today) && (expiryDate == null || d.isAfter(expiryDate))) {
                expiry = iso; expiryDate = d
            }
        }

        val nat = Countries.mentionedIn(text)
        val doc = ScannedDoc(nationalId, expiry, nat?.iso3 ?: "", nat?.name ?: "")
        return if (doc.isEmpty()) null else doc
    }

}
