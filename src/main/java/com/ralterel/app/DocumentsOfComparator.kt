package com.ralterel.app

/** Documents, newest first. */
class DocumentsOfComparator : Comparator<GeneratedReport> { override fun compare(a: GeneratedReport, b: GeneratedReport) = compareValues(b.generatedAt, a.generatedAt) }
