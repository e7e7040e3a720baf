package com.ralterel.app

/**
 * Ties from previous fall back to createdAt ascending, oldest folder first.
 */
class UserFoldersThenBy(private val previous: Comparator<ReportFolderDef>) : Comparator<ReportFolderDef> { override fun compare(o: ReportFolderDef, o1: ReportFolderDef) = previous.compare(o, o1).takeIf { it != 0 } ?: compareValues(o.createdAt, o1.createdAt) }
