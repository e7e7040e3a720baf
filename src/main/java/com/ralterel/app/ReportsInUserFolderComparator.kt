package com.ralterel.app

/** Reports in a user folder, newest first. */
class ReportsInUserFolderComparator : Comparator<GeneratedReport> { override fun compare(a: GeneratedReport, b: GeneratedReport) = compareValues(b.generatedAt, a.generatedAt) }
