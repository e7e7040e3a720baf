package com.ralterel.app

/** Clears Open:/Close: cells (text and drawings); null when the row has none. */
val FINISH_STATIC_8: (Int, List<String>, List<String>) -> List<String>? = { _, cells, _ ->
    val out = ArrayList<String>(cells.size)
    var changed = false
    for (cellXml in cells) {
        val cellText = DocxReport.cellText(cellXml)
        // Case-sensitive and only at the start of the cell text.
        if (cellText.startsWith("Open:") || cellText.startsWith("Close:")) {
            out += DocxReport.stripDrawings(DocxReport.setCellText(cellXml, "")); changed = true
        } else {
            out += cellXml
        }
    }
    if (changed) out else null
}
