/*
 * Matches folder formats whose folderId equals the given folder id.
 */
package com.ralterel.app

private class RemoveFolderFormatMatch(private val folderId: String) : (FolderFormat) -> Boolean { override fun invoke(it: FolderFormat) = it.folderId == folderId }
