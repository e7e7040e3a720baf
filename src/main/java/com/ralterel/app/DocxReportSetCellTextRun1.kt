package com.ralterel.app

/**
 * Escapes text placed inside a run using ReportBuilder.escape.
 */
internal val setCellTextRunEscape: (String) -> String = ReportBuilder::escape
