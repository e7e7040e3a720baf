package com.ralterel.app

/** Reports, newest first. */
class ReportsOfComparator : Comparator<GeneratedReport> { override fun compare(o: GeneratedReport, o1: GeneratedReport) = compareValues(o1.generatedAt, o.generatedAt) }
