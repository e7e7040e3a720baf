package com.ralterel.app

/** Reports, newest first. */
class ReportsOfComparator : Comparator<GeneratedReport> { override fun compare(a: GeneratedReport, b: GeneratedReport) = compareValues(b.generatedAt, a.generatedAt) }
