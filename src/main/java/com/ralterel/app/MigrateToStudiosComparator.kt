package com.ralterel.app

/** Doc folders, oldest first. */
class MigrateToStudiosComparator : Comparator<DocFolderDef> { override fun compare(o: DocFolderDef, o1: DocFolderDef) = compareValues(o.createdAt, o1.createdAt) }
