/*
 * Walks a document tree the user picked, breadth first, using DocumentsContract child queries.
 * Every readable file becomes an import item, and folders that are hidden or cannot be listed are
 * counted. showResult passes a finished import's counts on to VaultPick.report.
 */
package com.ralterel.app

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract

/**
 * Reading a whole folder tree the user picked (OpenDocumentTree) as a flat list of files, and
 * reporting the folder import.
 */
object FolderPick {

    /** What the walk left out: hidden folders and folders that could not be listed. */
    data class Plan(val skippedFolders: Int)

    /**
     * Every file under [treeUri], subfolders included, as import items (bytes null when a file
     * can't be read). Hidden entries (a leading dot) are skipped.
     */
    fun folderItems(ctx: Context, treeUri: Uri): Pair<List<VaultImport.Item>, Plan> {
        val items = ArrayList<VaultImport.Item>()
        var skipped = 0
        /**
         * A tree URI with no document id gives no items and counts as one skipped folder.
         */
        val rootId = runCatching { DocumentsContract.getTreeDocumentId(treeUri) }.getOrNull()
            ?: return Pair(items, Plan(1))
        /**
         * Directory ids still to list. Taking them from the front makes the walk breadth first, so
         * a deep tree grows this queue instead of the call stack.
         */
        val pending = ArrayDeque(listOf(rootId))
        while (pending.isNotEmpty()) {
            val dirId = pending.removeFirst()
            val children = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, dirId)
            val cols = arrayOf(
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE,
            )
            val listed = runCatching {
                ctx.contentResolver.query(children, cols, null, null, null)?.use { c ->
                    while (c.moveToNext()) {
                        // Rows with no id are dropped. A missing display name falls back to the
                        // text after the id's last slash.
                        val id = c.getString(0) ?: continue
                        val name = c.getString(1) ?: id.substringAfterLast('/')
                        val isDir = c.getString(2) == DocumentsContract.Document.MIME_TYPE_DIR
                        when {
                            // Hidden entries are never read or descended into. Only hidden folders
                            // add to the skipped count; hidden files are left out without being
                            // counted.
                            name.startsWith(".") -> if (isDir) skipped++
                            isDir -> pending.addLast(id)
                            else -> items += VaultImport.Item(name,
                                VaultPick.readBytes(ctx, DocumentsContract.buildDocumentUriUsingTree(treeUri, id)))
                        }
                    }
                    // true only when the query returned a cursor. A null cursor or an exception
                    // while listing counts this folder as skipped, but items already added from it
                    // are kept.
                    true
                } ?: false
            }.getOrDefault(false)
            if (!listed) skipped++
        }
        return Pair(items, Plan(skipped))
    }

    /** Tells how many files went into [folderName], what failed and how many folders were left out. */
    fun showResult(act: Activity, result: FolderImport.Result, folderName: String) {
        VaultPick.report(act, folderName, result.added, result.failed, result.skippedFolders)
    }
}
