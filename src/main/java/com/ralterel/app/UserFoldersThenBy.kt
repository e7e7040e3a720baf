/*
 * Uses previous first; only when it returns zero does createdAt ascending decide order.
 */
package com.ralterel.app

class UserFoldersThenBy(private val previous: Comparator<ReportFolderDef>) : Comparator<ReportFolderDef> { override fun compare(a: ReportFolderDef, b: ReportFolderDef) = previous.compare(a, b).takeIf { it != 0 } ?: compareValues(a.createdAt, b.createdAt) }
