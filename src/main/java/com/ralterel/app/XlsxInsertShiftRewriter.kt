/*
 * Moves a cell or area reference down past inserted rows; each endpoint is shifted on its own.
 */
package com.ralterel.app

internal class XlsxInsertShiftRewriter(private val inserts: ArrayList<MonthlyPlanFill.XInsert>) : (MatchResult) -> CharSequence {
    override fun invoke(mm: MatchResult): CharSequence {
        val area = mm.groupValues[1]
        val p = area.split(":")
        fun shiftRef(ref: String): String {
            val r = MonthlyPlanFill.XLSX_BARE_REF_RE.find(ref) ?: return ref
            val row = r.groupValues[2].toInt()
            // The shift is the number of inserts strictly above the row, e.g. inserts after rows 3
            // and 7 turn A5:B9 into A6:B11.
            val s = inserts.count { it.afterRowNum < row }
            return if (s == 0) ref else "${r.groupValues[1]}${row + s}"
        }
        val newArea = if (p.size == 2) "${shiftRef(p[0])}:${shiftRef(p[1])}" else shiftRef(p[0])
        // An unchanged area returns the original match text untouched.
        return if (newArea == area) mm.value else mm.value.replace(area, newArea)
    }
}
