package com.ralterel.app

/** Reports in a user folder, newest first. */
class ReportsInUserFolderComparator : Comparator<GeneratedReport> { override fun compare(o: GeneratedReport, o1: GeneratedReport) = compareValues(o1.generatedAt, o.generatedAt) }
