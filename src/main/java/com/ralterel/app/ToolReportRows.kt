package com.ralterel.app

/**
 * The rows of the tool REPORT, in print order, built from the GENERIC [ToolItem]
 * fields. A blank defect is shown as "NA". Adding a row here surfaces it on the report.
 */
fun toolReportRows(item: ToolItem): List<ToolReportRow> = listOf(
    ToolReportRow("name", item.name),
    ToolReportRow("model", item.model),
    ToolReportRow("serial", item.code),
    // The type row shows the item's own type label.
    ToolReportRow("type", item.displayType()),
    ToolReportRow("condition", item.condition),
    ToolReportRow("defect", item.defect.ifBlank { "NA" })
)
