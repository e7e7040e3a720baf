package com.ralterel.app

/** Reports in a folder, newest first. */
class ReportsInFolderComparator : Comparator<GeneratedReport> { override fun compare(a: GeneratedReport, b: GeneratedReport) = compareValues(b.generatedAt, a.generatedAt) }
