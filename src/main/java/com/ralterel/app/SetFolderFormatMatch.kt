/*
 * Matches any existing folder format with ff's folderId, ignoring its other fields.
 */
package com.ralterel.app

private class SetFolderFormatMatch(private val ff: FolderFormat) : (FolderFormat) -> Boolean { override fun invoke(it: FolderFormat) = it.folderId == ff.folderId }
