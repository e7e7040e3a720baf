package com.ralterel.app

/**
 * Escapes text for a cell's first runs using ReportBuilder.escape.
 */
internal val setCellTextFirstRunsEscape: (String) -> String = ReportBuilder::escape
