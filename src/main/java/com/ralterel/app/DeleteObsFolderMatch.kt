/*
 * Matches ObsFolderDef entries whose own id equals the given folderId.
 */
package com.ralterel.app

private class DeleteObsFolderMatch(private val folderId: String) : (ObsFolderDef) -> Boolean { override fun invoke(it: ObsFolderDef) = it.id == folderId }
