package com.ralterel.app

import java.io.File
import kotlin.concurrent.withLock

/**
 * Folder and file records for the in-app documents store. All mutations run
 * here, on Store.ioLock.
 */
object DocsStore {
    const val SAVED_FOLDER_ID = "saved-files"

    /** The built-in "Saved Files" folder - created on first use. */
    fun savedFolder(store: Store): DocFolderDef {
        store.ioLock.withLock {
            store.docFolders.firstOrNull { it.id == SAVED_FOLDER_ID }?.let { return it }
            val def = DocFolderDef(SAVED_FOLDER_ID, "Saved Files", 0L, builtin = true)
            // Inserted at index 0 so the built-in folder also heads the unsorted list.
            store.docFolders.add(0, def)
            return def
        }
    }

    /** All folders, Saved Files first then in creation order. */
    fun folders(store: Store): List<DocFolderDef> {
        savedFolder(store) // make sure the built-in folder exists
        // The id key puts Saved Files first whatever its createdAt; the rest follow in creation
        // order.
        return store.docFolders.sortedWith(compareBy<DocFolderDef> { if (it.id == SAVED_FOLDER_ID) 0 else 1 }.thenBy { it.createdAt })
    }

    /** Create a user folder. */
    fun createFolder(store: Store, name: String): DocFolderDef = store.ioLock.withLock {
        // Only the trimmed name is given; the other fields come from DocFolderDef's constructor
        // defaults.
        val def = DocFolderDef(name = name.trim())
        store.docFolders.add(def)
        store.save()
        def
    }

    /** Rename a user folder. The built-in "Saved Files" cannot be renamed. */
    fun renameFolder(store: Store, id: String, name: String) = store.ioLock.withLock {
        val def = store.docFolders.firstOrNull { it.id == id } ?: return@withLock
        if (def.builtin) return@withLock
        def.name = name.trim()
        store.save()
    }

    /** Delete a user folder. Its files move to "Saved Files" on disk and in the
     *  record first. No-op (false) for the built-in folder or an unknown id. */
    fun deleteFolder(store: Store, id: String): Boolean = store.ioLock.withLock {
        val def = store.docFolders.firstOrNull { it.id == id } ?: return@withLock false
        // The id is checked too, so a record with the saved id but no builtin flag is never
        // deleted.
        if (def.builtin || id == SAVED_FOLDER_ID) return@withLock false
        val saved = savedFolder(store)
        val srcDir = folderDir(store, id)
        val dstDir = folderDir(store, saved.id)
        store.docFiles.filter { it.folderId == id }.forEach { f ->
            val src = File(srcDir, f.name)
            if (src.exists()) {
                // A same-named file in Saved Files is kept; the moved file takes a unique name.
                val name = ReportFiles.unique(f.name, dstDir.list()?.toSet() ?: emptySet())
                if (src.renameTo(File(dstDir, name))) f.name = name
            }
            // The record is repointed even when its bytes are missing on disk, so no record is
            // left naming the deleted folder.
            f.folderId = saved.id
        }
        srcDir.delete() // only succeeds if now empty - every file already moved out
        store.docFolders.remove(def)
        store.save()
        true
    }

    /**
     * Creates docs/<folderId> on every call, so callers can write into it without checking first.
     */
    fun folderDir(store: Store, folderId: String): File = File(File(store.dir, "docs"), folderId).apply { mkdirs() }

    fun fileOf(store: Store, rec: DocFileRec): File = File(store.dir, rec.rel)

    /** Newest first. */
    fun filesIn(store: Store, folderId: String): List<DocFileRec> =
        store.docFiles.filter { it.folderId == folderId }.sortedByDescending { it.createdAt }

    /**
     * Write [bytes] into [folderId] under a collision-safe, sanitised name, and
     * record it. Returns the new record. Never overwrites an existing file.
     */
    fun addFile(store: Store, folderId: String, displayName: String, bytes: ByteArray, origin: String): DocFileRec =
        store.ioLock.withLock {
            val dir = folderDir(store, folderId)
            // Only the last segment for either separator is kept, e.g. "a/b\\c.txt" gives "c.txt".
            val base = ReportFiles.sanitise(displayName.substringAfterLast('/').substringAfterLast('\\'))
                .ifBlank { "file" }
                .let { if ('.' in it) it else "$it.pdf" } // no extension: treat as PDF
            // Uniqueness is checked against names on disk rather than records, so files without a
            // record are not overwritten either.
            val name = ReportFiles.unique(base, dir.list()?.toSet() ?: emptySet())
            File(dir, name).writeBytes(bytes)
            val rec = DocFileRec(folderId = folderId, name = name, kind = DocFileRec.kindFor(name), sizeBytes = bytes.size.toLong(), origin = origin)
            store.docFiles.add(rec)
            store.save()
            rec
        }

    /** Remove a filing record + its bytes. */
    fun deleteFile(store: Store, id: String) = store.ioLock.withLock {
        // An unknown id is a silent no-op.
        val rec = store.docFiles.firstOrNull { it.id == id } ?: return@withLock
        fileOf(store, rec).delete()
        store.docFiles.remove(rec)
        store.save()
    }
}
