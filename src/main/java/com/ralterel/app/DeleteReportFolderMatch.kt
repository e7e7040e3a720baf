package com.ralterel.app

/** Matches the folder format belonging to the deleted report folder. */
private class DeleteReportFolderMatch(private val id: String) : (FolderFormat) -> Boolean { override fun invoke(it: FolderFormat) = it.folderId == id }
