package com.ralterel.app

/** Rewrites SHEET-QUALIFIED refs only (e.g. `'Rates'!$N$10`, `DETAIL!$D$8:$E$9`) to absolute refs
 *  spanning the referenced sheet's whole USED RANGE (its dimension). Bare (unqualified) refs are
 *  left alone. */
internal class XlsxSheetRefRewriter(
    private val sheetPartByName: HashMap<String, String>,
    private val sheetDims: HashMap<String, String>
) : (MatchResult) -> CharSequence {
    override fun invoke(dm: MatchResult): CharSequence {
        val ref = dm.groupValues[1]
        val bang = ref.indexOf('!')
        if (bang < 0) return dm.value                  // local (unqualified) ref — leave it
        val sheetTok = ref.substring(0, bang)          // e.g. 'Rates' or DETAIL
        val sheetName = if (sheetTok.startsWith("'") && sheetTok.endsWith("'"))
            // Quoted names lose their outer quotes and have doubled quotes undone, e.g. 'A''B'
            // gives A'B.
            sheetTok.substring(1, sheetTok.length - 1).replace("''", "'") else sheetTok
        val part = sheetPartByName[sheetName] ?: return dm.value
        val dim = sheetDims[part] ?: return dm.value   // no <dimension> — leave as authored
        val parts = dim.split(":")
        if (parts.size != 2) return dm.value
        // Adds $ before column and row, e.g. A1 gives $A$1. An unparseable end stays as written.
        fun absRef(s: String) = MonthlyPlanFill.XLSX_BARE_REF_RE.find(s)
            ?.let { "$" + it.groupValues[1] + "$" + it.groupValues[2] } ?: s
        val expanded = absRef(parts[0]) + ":" + absRef(parts[1])
        // Every occurrence of ref in the match is replaced, and the surrounding text is kept.
        return dm.value.replace(ref, "$sheetTok!$expanded")
    }
}
