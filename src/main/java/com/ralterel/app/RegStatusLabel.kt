/*
 * Uses a report's format name, or its file name when that is blank.
 */
package com.ralterel.app

internal object RegStatusLabel : (GeneratedReport) -> CharSequence {
    override fun invoke(report: GeneratedReport): CharSequence =
        report.formatName.ifBlank { report.fileName }
}
