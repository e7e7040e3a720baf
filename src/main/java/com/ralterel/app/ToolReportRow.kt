package com.ralterel.app

/** One labelled line of a tool's report page: the field [key] and its text. */
data class ToolReportRow(val key: String, val value: String)
