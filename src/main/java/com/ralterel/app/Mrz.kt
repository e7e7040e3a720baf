package com.ralterel.app

/** Pure MRZ (ICAO 9303 TD3) parsing.
 *
 *  A TD3 passport's MRZ data line is exactly 44 characters; the fields read here:
 *      positions  0–8   passport number
 *      position   9     check digit over 0–8
 *      10–12            nationality, 3-letter ISO (alpha-3)
 *      21–26            expiry as YYMMDD
 *      27               check digit over 21–26
 *  Check digits use weights 7,3,1 cycling, letters A=10..Z=35, filler '<'=0.
 *  The expiry is accepted only if its check digit verifies. */
object Mrz {

    private fun charValue(c: Char): Int = when (c) {
        in '0'..'9' -> c - '0'
        in 'A'..'Z' -> c - 'A' + 10
        '<' -> 0
        else -> -1
    }

    /** ICAO 9303 check digit over [data]; '?' if [data] holds an unmapped char. */
    fun checkDigit(data: String): Char {
        val weights = intArrayOf(7, 3, 1)
        var sum = 0
        for (i in data.indices) {
            val v = charValue(data[i])
            if (v < 0) return '?'
            sum += v * weights[i % 3]
        }
        return ('0' + sum % 10)
    }

    /** True iff [check] is the ICAO check digit of [data]. */
    fun checkDigitValid(data: String, check: Char): Boolean =
        check in '0'..'9' && checkDigit(data) == check

    /** YYMMDD → ISO yyyy-MM-dd, or null if not a real date. */
    fun mrzDateToIso(yymmdd: String): String? {
        if (yymmdd.length != 6 || !yymmdd.all { it.isDigit() }) return null
        val yy = yymmdd.substring(0, 2)
        val mm = yymmdd.substring(2, 4)
        val dd = yymmdd.substring(4, 6)
        // Century is fixed at "20".
        val iso = "20$yy-$mm-$dd"
        return IdValidation.parseIsoDate(iso)?.let { iso }
    }

    private fun cleanLine(raw: String): String =
        raw.uppercase()
            .replace(" ", "")
            .replace("«", "<")
            .replace("‹", "<")

    private fun isMrzCharset(s: String): Boolean =
        s.all { it in 'A'..'Z' || it in '0'..'9' || it == '<' }

    /**
     * Finds a valid TD3 data line anywhere in [text] and parses it into a
     * [ScannedDoc] (expiry is MRZ-checksum-verified). Returns null when no line
     * verifies. Spaces are stripped before counting.
     */
    fun parse(text: String): ScannedDoc? {
        val lines = text.lines()
            .map { cleanLine(it) }
            .filter { it.length in 40..46 && isMrzCharset(it) }
        for (l in lines) {
            parseDataLine(l)?.let { return it }
        }
        return null
    }

    /**
     * Parse one (already space-less) candidate data line. Returns null unless it
     * is 44 chars of MRZ charset with document-number and expiry check digits valid
     * and a real expiry date.
     */
    fun parseDataLine(line: String): ScannedDoc? {
        if (line.length != 44 || !isMrzCharset(line)) return null

        // Document number (0–8) + its check digit.
        val docNo = line.substring(0, 9)
        if (!checkDigitValid(docNo, line[9])) return null

        // Expiry (21–26) + its check digit.
        val expiry = line.substring(21, 27)
        if (!checkDigitValid(expiry, line[27])) return null
        val expiryIso = mrzDateToIso(expiry) ?: return null

        val docNumber = docNo.trimEnd(*charArrayOf('<'))
        if (docNumber.isEmpty()) return null

        val alpha3 = line.substring(10, 13).trimEnd(*charArrayOf('<')).trimStart(*charArrayOf('<'))
        val country = Countries.byIso3(alpha3)
        val iso3 = country?.iso3 ?: alpha3
        val name = country?.name ?: alpha3

        return ScannedDoc(docNumber, expiryIso, iso3, name)
    }
}
