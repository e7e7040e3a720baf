package com.ralterel.app

/**
 * Row rewriter: fills the comment column of observation rows, and clears leftovers
 * (comments, Open:/Close: cells, drawings) from the other rows below the header.
 * Returns null when a row is left unchanged.
 */
fun buildDocx(
    headerIdx: Int,
    byRow: HashMap<Int, List<Observation>>,
    commentCol: Int
): (Int, List<String>, List<String>) -> List<String>? = { rowIndex, cells, texts ->
    val siteExcel = if (rowIndex > headerIdx) texts.getOrNull(0)?.trim()?.toIntOrNull() else null
    when {
        rowIndex <= headerIdx -> null
        // A numeric first cell marks an observation row even without photos; its comment cell is
        // then emptied.
        byRow.containsKey(rowIndex) || siteExcel != null -> {
            val rowPhotos = byRow[rowIndex].orEmpty()
            val commentText = when {
                rowPhotos.isEmpty() -> ""
                rowPhotos.size == 1 -> rowPhotos[0].observationText
                else -> rowPhotos.mapIndexed { i, o -> "${i + 1}) ${o.observationText}" }.joinToString("\n")
            }
            cells.mapIndexed { col, cellXml ->
                if (col == commentCol) DocxReport.setCellText(cellXml, commentText) else cellXml
            }
        }
        else -> {
            // Matched across all cell texts of the row, ignoring case.
            val hasSpecial = texts.joinToString(" ").contains("Walkthrough Open Meeting", ignoreCase = true)
            val out = ArrayList<String>(cells.size)
            var changed = false
            for ((colIndex, cellXml) in cells.withIndex()) {
                val newCell: String
                val cellText = DocxReport.cellText(cellXml)
                when {
                    // meeting rows: strip drawings
                    hasSpecial && cellXml.contains("<w:drawing>") -> {
                        newCell = DocxReport.stripDrawings(cellXml); changed = true
                    }
                    colIndex == commentCol && cellText.isNotEmpty() -> {
                        newCell = DocxReport.setCellText(cellXml, ""); changed = true
                    }
                    cellText.startsWith("Open:") || cellText.startsWith("Close:") -> {
                        newCell = DocxReport.stripDrawings(DocxReport.setCellText(cellXml, "")); changed = true
                    }
                    cellText.isEmpty() && cellXml.contains("<w:drawing>") -> {
                        newCell = DocxReport.stripDrawings(cellXml); changed = true
                    }
                    else -> newCell = cellXml
                }
                out += newCell
            }
            // Returning null tells the caller to keep the row unchanged.
            if (changed) out else null
        }
    }
}
