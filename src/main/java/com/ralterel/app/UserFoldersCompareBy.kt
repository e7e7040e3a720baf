package com.ralterel.app

/** Puts the folder matching [def] first. */
class UserFoldersCompareBy(private val def: ReportFolderDef) : Comparator<ReportFolderDef> { override fun compare(o: ReportFolderDef, o1: ReportFolderDef) = compareValues(if (o.id == def.id) 0 else 1, if (o1.id == def.id) 0 else 1) }
