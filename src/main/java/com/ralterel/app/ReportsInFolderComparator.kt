package com.ralterel.app

/** Reports in a folder, newest first. */
class ReportsInFolderComparator : Comparator<GeneratedReport> { override fun compare(o: GeneratedReport, o1: GeneratedReport) = compareValues(o1.generatedAt, o.generatedAt) }
