package com.ralterel.app

/** Puts the folder matching [def] first. */
class UserFoldersCompareBy(private val def: ReportFolderDef) : Comparator<ReportFolderDef> { override fun compare(a: ReportFolderDef, b: ReportFolderDef) = compareValues(if (a.id == def.id) 0 else 1, if (b.id == def.id) 0 else 1) }
