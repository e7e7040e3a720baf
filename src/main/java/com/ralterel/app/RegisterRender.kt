package com.ralterel.app

/**
 * Renders the observation register (grouped as [PdfReport] groups it) to Excel and Word, and
 * to the [DeckContent] that [DeckPptx] and [DeckPdf] draw. Each observation gets the line
 * PdfReport heads it with, its finding/risk/owner line, its text and its corrective action.
 */
object RegisterRender {

    private val HEADERS = listOf(
        "Item", "Element", "Observation", "Finding Type", "Risk", "Further Action",
        "Responsible", "Target Date", "Status", "Corrective Action", "Closed Date",
    )

    private fun cellsOf(o: Observation): List<String> = listOf(
        o.itemNo.toString(), o.element, o.observationText, o.findingType, o.risk, o.furtherAction,
        o.responsible, o.targetDate, o.status, o.correctiveAction.orEmpty(), o.closedDate.orEmpty(),
    )

    private fun subLine(reportDate: String, groups: List<Pair<String, List<Observation>>>): String {
        val all = groups.flatMap { it.second }
        val open = all.count { it.status == "Open" }
        return "Generated $reportDate  •  ${all.size} total  •  $open open  •  ${all.size - open} closed"
    }

    /** One sheet: title, summary line, the header row, then each group's title row and its rows. */
    fun xlsx(title: String, reportDate: String, groups: List<Pair<String, List<Observation>>>): ByteArray {
        val rows = ArrayList<DeckRenderers.XRowSpec>()
        rows.add(DeckRenderers.XRowSpec(listOf(title), style = 1))
        rows.add(DeckRenderers.XRowSpec(listOf(subLine(reportDate, groups)), style = 3))
        rows.add(DeckRenderers.XRowSpec(emptyList()))
        rows.add(DeckRenderers.XRowSpec(HEADERS, style = 2, bodyStyle = 2))
        for ((name, obs) in groups) {
            if (obs.isEmpty()) continue
            if (name.isNotEmpty()) rows.add(DeckRenderers.XRowSpec(listOf(name), style = 2))
            for (o in obs) rows.add(DeckRenderers.XRowSpec(cellsOf(o), style = 4))
        }
        return DeckRenderers.xlsxPackage("Register", rows,
            listOf(7.0, 28.0, 60.0, 16.0, 14.0, 12.0, 18.0, 13.0, 10.0, 45.0, 13.0))
    }

    /** Title, summary line and rule, then per group a heading and a table of its observations. */
    fun docx(title: String, reportDate: String, groups: List<Pair<String, List<Observation>>>): ByteArray {
        val body = StringBuilder()
        body.append(DeckRenderers.para(title, bold = true, sizePt = 17, color = "00263E"))
        body.append(DeckRenderers.para(subLine(reportDate, groups), sizePt = 10, color = "5A6B76"))
        body.append(DeckRenderers.rule("F5A600"))
        val cols = listOf(0, 1, 2, 4, 6, 8, 9)
        for ((name, obs) in groups) {
            if (obs.isEmpty()) continue
            if (name.isNotEmpty()) body.append(DeckRenderers.para(name, bold = true, sizePt = 12, color = "00263E"))
            val rows = listOf(cols.map { HEADERS[it] }) + obs.map { o -> cellsOf(o).let { c -> cols.map { c[it] } } }
            body.append(DeckRenderers.table(rows))
            body.append(DeckRenderers.para(""))
        }
        return DeckRenderers.docxPackage(body.toString(), emptyList())
    }

    /** The register as deck content: one section per group, one paragraph block per observation. */
    fun contentOf(title: String, reportDate: String, groups: List<Pair<String, List<Observation>>>): DeckContent =
        DeckContent(
            title = title,
            subLine = subLine(reportDate, groups),
            sections = groups.filter { it.second.isNotEmpty() }.map { (name, obs) ->
                DeckSection(name.ifEmpty { "Observations" }, obs.joinToString("\n\n") { ob ->
                    listOfNotNull(
                        "Item #${ob.itemNo} — ${ob.element}  [${ob.status.uppercase()}]",
                        "${ob.findingType}  •  ${ob.risk}  •  Further action: ${ob.furtherAction}" +
                            (if (ob.responsible.isNotBlank()) "  •  Responsible: ${ob.responsible}" else "") +
                            (if (ob.targetDate.isNotBlank()) "  •  Target: ${ob.targetDate}" else "") +
                            (if (ob.closedDate != null) "  •  Closed: ${ob.closedDate}" else ""),
                        ob.observationText.takeIf { it.isNotBlank() },
                        ob.correctiveAction?.takeIf { it.isNotBlank() }?.let { "Corrective action: $it" },
                    ).joinToString("\n")
                })
            },
            photos = emptyList(),
        )
}
