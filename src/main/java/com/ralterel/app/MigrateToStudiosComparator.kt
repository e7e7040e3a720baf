package com.ralterel.app

/** Doc folders, oldest first. */
class MigrateToStudiosComparator : Comparator<DocFolderDef> { override fun compare(a: DocFolderDef, b: DocFolderDef) = compareValues(a.createdAt, b.createdAt) }
