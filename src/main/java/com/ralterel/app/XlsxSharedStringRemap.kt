/*
 * Rewrites the v value of a matched cell through the remap table, and only when its t attribute is
 * s.
 */
package com.ralterel.app

/** Remap a shared-string cell's sst index through remap; other cells untouched. */
internal class XlsxSharedStringRemap(private val remap: HashMap<Int, Int>) : Function1<MatchResult, CharSequence> {
    override fun invoke(m: MatchResult): CharSequence {
        val cell = m.value
        // A cell with no t attribute is treated as having an empty type, so it is returned
        // unchanged.
        val type = UniversalFill.XLSX_T_ATTR.find(cell)?.groupValues?.get(1) ?: ""
        if (type != "s") return cell
        val old = UniversalFill.XLSX_V.find(cell)?.groupValues?.get(1)?.toIntOrNull() ?: return cell
        // For example, <v>4</v> with remap {4=1} becomes <v>1</v>; an unmapped index leaves the
        // cell unchanged.
        val neu = remap[old] ?: return cell
        return UniversalFill.XLSX_V.replace(cell, "<v>$neu</v>")
    }
}
