package com.ralterel.app

/** Documents, newest first. */
class DocumentsOfComparator : Comparator<GeneratedReport> { override fun compare(o: GeneratedReport, o1: GeneratedReport) = compareValues(o1.generatedAt, o.generatedAt) }
