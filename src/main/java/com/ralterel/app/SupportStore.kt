package com.ralterel.app

import java.io.File
import kotlin.concurrent.withLock

/**
 * Reference-library store. Folder definitions and file metadata live in the Store;
 * the actual bytes live in <store dir>/support/<folderId>/<file>. "General" is a
 * built-in folder that always exists and can't be removed; when a user-created
 * folder is deleted, its files move to General.
 *
 * Most mutations run under [Store.ioLock].
 */
object SupportStore {

    /** The non-destroyable default folder. */
    fun generalFolder(store: Store): SupportFolderDef = store.ioLock.withLock {
        // Creates and inserts General at index 0 on first access, so later calls find it and it is
        // never added twice.
        store.supportFolders.firstOrNull { it.id == "general" }
            ?: SupportFolderDef("general", "General", 0L, true).also {
                store.supportFolders.add(0, it)
            }
    }

    /** All folders, General first, then user folders in creation order. */
    fun folders(store: Store): List<SupportFolderDef> {
        // Called for its side effect so the list always contains General. The first key is false
        // only for General, and false sorts first.
        generalFolder(store)
        return store.supportFolders.sortedWith(compareBy({ it.id != "general" }, { it.createdAt }))
    }

    /**
     * Unknown folder ids fall back to the General label.
     */
    fun folderName(store: Store, folderId: String): String =
        store.supportFolders.firstOrNull { it.id == folderId }?.name ?: "General"

    fun createFolder(store: Store, name: String): SupportFolderDef = store.ioLock.withLock {
        val f = SupportFolderDef(name = name.trim())
        store.supportFolders.add(f)
        store.save()
        f
    }

    fun renameFolder(store: Store, id: String, name: String) = store.ioLock.withLock {
        val f = store.supportFolders.firstOrNull { it.id == id } ?: return@withLock
        if (f.builtin) return@withLock
        f.name = name.trim()
        store.save()
    }

    /**
     * Delete a folder, moving its files to General (their bytes move on disk too,
     * uniquified). General itself is not deletable.
     */
    fun deleteFolder(store: Store, id: String): Boolean = store.ioLock.withLock {
        val f = store.supportFolders.firstOrNull { it.id == id } ?: return@withLock false
        // Both the flag and the id are checked, so General is protected even if its builtin flag
        // is false.
        if (f.builtin || id == "general") return@withLock false
        val general = generalFolder(store)
        val srcDir = folderDir(store, id)
        val dstDir = folderDir(store, general.id)
        for (rec in store.supportFiles.filter { it.folderId == id }) {
            val src = File(srcDir, rec.name)
            if (src.exists()) {
                // The destination listing is re-read for each file, so files moved earlier in this
                // loop count as taken.
                val newName = ReportFiles.unique(rec.name, dstDir.list()?.toSet() ?: emptySet())
                // The record takes the new name only if the rename succeeded. Otherwise it keeps
                // its old name.
                if (src.renameTo(File(dstDir, newName))) rec.name = newName
            }
            // The record is retargeted whether or not bytes existed or moved.
            rec.folderId = general.id
        }
        // File.delete fails on a non-empty directory, so a folder left holding unmoved files stays
        // on disk.
        srcDir.delete() // only removed if it is now empty
        store.supportFolders.remove(f)
        store.save()
        true
    }

    fun folderDir(store: Store, folderId: String): File {
        val d = File(File(store.dir, "support"), folderId)
        // Every lookup ensures the directory exists before it is listed or written to.
        d.mkdirs()
        return d
    }

    fun fileOf(store: Store, rec: SupportFileRec): File = File(store.dir, rec.rel)

    /** Files in a folder, newest first. */
    fun filesIn(store: Store, folderId: String): List<SupportFileRec> =
        store.supportFiles.filter { it.folderId == folderId }.sortedByDescending { it.createdAt }

    /** Every file, newest first. */
    fun allFiles(store: Store): List<SupportFileRec> =
        store.supportFiles.sortedByDescending { it.createdAt }

    /** Sanitise a picked file's display name into a safe on-disk name. */
    private fun safeName(displayName: String): String {
        // Drop any leading path, keep the extension.
        val base = displayName.substringAfterLast('/').substringAfterLast('\\').trim()
        // Only the last dot splits the name, so "a.tar.gz" gives stem "a.tar" and extension "gz".
        // A name without a dot has no extension.
        val ext = if (base.contains('.')) base.substringAfterLast('.') else ""
        val stem = ReportFiles.sanitise(base.substringBeforeLast('.', base))
            .ifBlank { "file" }
        val safeExt = ReportFiles.sanitise(ext)
        return if (safeExt.isBlank()) stem else "$stem.$safeExt"
    }

    /** Copy picked bytes into the folder and add a record. Returns the new record. */
    fun addFile(store: Store, folderId: String, displayName: String, bytes: ByteArray): SupportFileRec =
        store.ioLock.withLock {
            val dir = folderDir(store, folderId)
            val wanted = safeName(displayName)
            // The name is made unique against files already on disk so an existing file is not
            // overwritten.
            val name = ReportFiles.unique(wanted, dir.list()?.toSet() ?: emptySet())
            File(dir, name).writeBytes(bytes)
            val rec = SupportFileRec(folderId = folderId, name = name, sizeBytes = bytes.size.toLong())
            store.supportFiles.add(rec)
            store.save()
            rec
        }

    /**
     * Batch variant for imports. Unique-naming happens against the folder as it
     * grows, so two picked files with the same name can't overwrite one another.
     * [alsoTaken] lets a caller carry its own running set across calls too.
     */
    fun addBatchFile(
        store: Store, folderId: String, displayName: String, bytes: ByteArray,
        alsoTaken: Set<String> = emptySet()
    ): SupportFileRec = store.ioLock.withLock {
        val dir = folderDir(store, folderId)
        // Collisions are checked against both the disk listing and the caller's running set.
        val taken = HashSet<String>().apply {
            addAll(dir.list()?.toList() ?: emptyList())
            addAll(alsoTaken)
        }
        val name = VaultImport.uniqueName(VaultImport.safeName(displayName), taken)
        File(dir, name).writeBytes(bytes)
        val rec = SupportFileRec(folderId = folderId, name = name, sizeBytes = bytes.size.toLong())
        store.supportFiles.add(rec)
        store.save()
        rec
    }

    /**
     * Bulk add under one lock. Unreadable items and files that fail to write are
     * listed as skipped rather than aborting what already imported.
     */
    fun addFiles(
        store: Store, folderId: String, items: List<VaultImport.Item>,
        skippedFolders: Int = 0
    ): FolderImport.Result = store.ioLock.withLock {
        val skipped = ArrayList<String>()
        var imported = 0
        // Names written during this batch are collected here and passed to each later call.
        val taken = HashSet<String>()
        for (it in items) {
            val b = it.bytes
            if (b == null) {
                skipped.add(it.name)
                continue
            }
            try {
                val rec = addBatchFile(store, folderId, it.name, b, alsoTaken = taken)
                taken.add(rec.name)
                imported++
            } catch (t: Throwable) {
                skipped.add(it.name)
            }
        }
        FolderImport.Result(imported, skipped, skippedFolders)
    }

    fun deleteFile(store: Store, id: String) = store.ioLock.withLock {
        val rec = store.supportFiles.firstOrNull { it.id == id } ?: return@withLock
        fileOf(store, rec).delete()
        store.supportFiles.remove(rec)
        store.save()
    }

    /**
     * Rename within the same folder; the extension comes from [newName].
     * Cross-folder moves are [moveFile].
     */
    fun renameFile(store: Store, id: String, newName: String) = store.ioLock.withLock {
        val rec = store.supportFiles.firstOrNull { it.id == id } ?: return@withLock
        if (newName.isBlank()) return@withLock
        val wanted = safeName(newName)
        // A name that sanitises to the current name is a no-op.
        if (wanted == rec.name) return@withLock
        val dir = folderDir(store, rec.folderId)
        // The file's own current name is not counted as taken.
        val unique = ReportFiles.unique(wanted, (dir.list()?.toSet() ?: emptySet()) - rec.name)
        val src = File(dir, rec.name)
        if (src.exists()) src.renameTo(File(dir, unique))
        rec.name = unique
        store.save()
    }

    /** Move a file to another folder: relocate its bytes, retarget + persist its record. */
    fun moveFile(store: Store, id: String, toFolderId: String) {
        val rec = store.supportFiles.firstOrNull { it.id == id } ?: return
        // Moving to the current folder is a no-op.
        if (rec.folderId == toFolderId) return
        val dstDir = folderDir(store, toFolderId)
        val src = fileOf(store, rec)
        if (src.exists()) {
            val newName = ReportFiles.unique(rec.name, dstDir.list()?.toSet() ?: emptySet())
            if (src.renameTo(File(dstDir, newName))) rec.name = newName
        }
        // The record is retargeted even when no bytes exist on disk.
        rec.folderId = toFolderId
        store.save()
    }
}
