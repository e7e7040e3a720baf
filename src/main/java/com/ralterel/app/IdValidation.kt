package com.ralterel.app

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle

// Saudi national-ID check digit + date sanity for passport & ID records.
// Pure logic, Android-free.
object IdValidation {
    const val ERR_EMPTY = "empty"
    const val ERR_FORMAT = "format"
    const val ERR_SAUDI_CHECKSUM = "saudi_checksum"
    const val ERR_EXPIRED = "expired"

    // STRICT ISO parse rejects impossible calendar dates (e.g. month 13, Feb 30)
    // that the plain parser would silently roll over.
    private val ISO_STRICT: DateTimeFormatter =
        DateTimeFormatter.ISO_LOCAL_DATE.withResolverStyle(ResolverStyle.STRICT)

    /** Strip whitespace/dashes so pasted IDs compare cleanly. */
    fun cleanId(raw: String): String = raw.trim().replace(" ", "").replace("-", "")

    /** True for a 10-digit number that starts 1 (citizen) or 2 (resident). */
    fun looksSaudi(cleaned: String): Boolean =
        cleaned.length == 10 && cleaned.all { it.isDigit() } && (cleaned[0] == '1' || cleaned[0] == '2')

    /**
     * Saudi Luhn (ID-modulus) check on a 10-digit national ID. Returns false for
     * any non-Saudi-shaped input (callers wanting length/alnum rules use
     * [nationalIdError]).
     */
    fun saudiChecksumValid(cleaned: String): Boolean {
        if (!looksSaudi(cleaned)) return false
        var s = 0
        for (i in 0 until 9) {
            val d = cleaned[i] - '0'
            // Even positions (first, third, …) are doubled and their digits summed, e.g. 7 → 14 →
            // 1+4 = 5.
            s += if (i % 2 == 0) { val dd = d * 2; dd / 10 + dd % 10 } else d
        }
        // The check digit brings the total to a multiple of 10: s = 43 needs 7, while s = 40 needs
        // 0.
        return (10 - s % 10) % 10 == (cleaned[9] - '0')
    }

    /**
     * Reasoned national-ID check. Returns an error code, or null when the ID is
     * acceptable. Saudi IDs must also pass the mod-10 checksum; other
     * nationalities just need sane shape.
     */
    fun nationalIdError(raw: String): String? {
        val c = cleanId(raw)
        if (c.isEmpty()) return ERR_EMPTY
        // A Saudi-shaped ID never falls through to the generic shape rule, so a checksum failure
        // is final.
        if (looksSaudi(c)) return if (saudiChecksumValid(c)) null else ERR_SAUDI_CHECKSUM
        // Letters are allowed here, unlike the OCR fallback in IdScanText, which keeps digits
        // only.
        if (c.length !in 5..20 || !c.all { it.isLetterOrDigit() }) return ERR_FORMAT
        return null
    }

    /**
     * Reasoned passport-number check: alphanumeric, 6–12 chars. Not a checksum.
     */
    fun passportError(raw: String): String? {
        val c = cleanId(raw).uppercase()
        if (c.isEmpty()) return ERR_EMPTY
        if (c.length !in 6..12 || !c.all { it.isLetterOrDigit() }) return ERR_FORMAT
        return null
    }

    /** Parse a strict ISO date, or null. */
    fun parseIsoDate(s: String): LocalDate? = try {
        LocalDate.parse(s.trim(), ISO_STRICT)
    } catch (_: Exception) {
        null
    }

    /**
     * Shared expiry check: the document must not already be expired (expiry must
     * be strictly after [todayIso]). Returns an error code or null.
     */
    private fun expiryError(expiryIso: String, todayIso: String): String? {
        val expiry = expiryIso.trim()
        if (expiry.isEmpty()) return ERR_EMPTY
        val dExpiry = parseIsoDate(expiry) ?: return ERR_FORMAT
        // An unparseable today gives the same ERR_FORMAT code as a bad expiry.
        val dToday = parseIsoDate(todayIso) ?: return ERR_FORMAT
        // An expiry equal to today counts as expired.
        return if (dExpiry.isAfter(dToday)) null else ERR_EXPIRED
    }

    fun passportExpiryError(expiryIso: String, todayIso: String): String? =
        expiryError(expiryIso, todayIso)

    fun idExpiryError(expiryIso: String, todayIso: String): String? =
        expiryError(expiryIso, todayIso)
}
