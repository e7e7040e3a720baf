package com.ralterel.app

import java.io.File
import kotlin.concurrent.withLock

// Knowledge-base operations: folder and file CRUD, and the on-disk layout.
//
//   files   → <store>/knowledge/<section>/<folderId>/<stored name>
//   records → store.knowledgeFolders / store.knowledgeFiles, written by store.save()
object KnowledgeStore {

    /**
     * Oldest first, so ensureSectionFolder returns the earliest folder.
     */
    fun folders(store: Store, section: String): List<KnowledgeFolderDef> =
        store.knowledgeFolders.filter { it.section == section }.sortedBy { it.createdAt }

    fun createFolder(store: Store, section: String, name: String): KnowledgeFolderDef {
        store.ioLock.withLock {
            val def = KnowledgeFolderDef(section = section, name = name.trim())
            store.knowledgeFolders.add(def)
            store.save()
            return def
        }
    }

    fun deleteFolder(store: Store, id: String) {
        store.ioLock.withLock {
            val def = store.knowledgeFolders.firstOrNull { it.id == id } ?: return
            // filter returns a separate list, so deleteFile can remove records from knowledgeFiles
            // while this loop runs.
            val doomed = store.knowledgeFiles.filter { it.folderId == id }
            // Going through deleteFile removes each record and its extracted text file, not just
            // the directory entry.
            doomed.forEach { deleteFile(store, it.id) }
            File(store.dir, "knowledge/" + def.section + "/" + id).deleteRecursively()
            store.knowledgeFolders.remove(def)
            store.save()
        }
    }

    fun renameFolder(store: Store, id: String, name: String) {
        store.ioLock.withLock {
            val def = store.knowledgeFolders.firstOrNull { it.id == id } ?: return
            def.name = name.trim()
            store.save()
        }
    }

    /**
     * Make sure [section] has at least one folder, creating a default
     * "Books" folder if the section is empty, and return the section's
     * first folder. Leaves existing folders untouched.
     */
    fun ensureSectionFolder(store: Store, section: String): KnowledgeFolderDef {
        // Returns the oldest existing folder and only creates "Books" when the section has none.
        val existing = folders(store, section).firstOrNull()
        if (existing != null) return existing
        return createFolder(store, section, "Books")
    }

    /**
     * Newest first, unlike folders().
     */
    fun filesIn(store: Store, folderId: String): List<KnowledgeFileRec> =
        store.knowledgeFiles.filter { it.folderId == folderId }.sortedByDescending { it.createdAt }

    fun booksIn(store: Store, section: String): List<KnowledgeFileRec> =
        store.knowledgeFiles.filter { it.section == section && it.isBook() }

    /**
     * This creates the directory on every call, including plain lookups.
     */
    fun folderDir(store: Store, section: String, folderId: String): File =
        File(File(File(store.dir, "knowledge"), section), folderId).apply { mkdirs() }

    fun fileOf(store: Store, rec: KnowledgeFileRec): File = File(store.dir, rec.rel)
    fun textFileOf(store: Store, rec: KnowledgeFileRec): File = File(store.dir, rec.textRel)

    fun addFile(
        store: Store,
        section: String,
        folderId: String,
        displayName: String,
        bytes: ByteArray,
        source: String,
    ): KnowledgeFileRec {
        store.ioLock.withLock {
            val dir = folderDir(store, section, folderId)
            // Any path part is cut before sanitising, so "C:\docs\a.pdf" becomes "a.pdf" and the
            // file stays inside this folder.
            val base = displayName.substringAfterLast('/').substringAfterLast('\\')
            // The extension is kept apart, since sanitising drops dots and a book is read by it.
            val ext = ReportFiles.sanitise(base.substringAfterLast('.', ""))
            val clean = ReportFiles.sanitise(base.substringBeforeLast('.', base)).ifBlank { "file" } +
                (if (ext.isEmpty()) "" else ".$ext")
            // The name is checked against what is already on disk so an existing file is not
            // overwritten.
            val unique = ReportFiles.unique(clean, dir.list()?.toSet() ?: emptySet())
            File(dir, unique).writeBytes(bytes)
            val rec = KnowledgeFileRec(
                folderId = folderId,
                section = section,
                name = unique,
                sizeBytes = bytes.size.toLong(),
                source = source,
            )
            store.knowledgeFiles.add(rec)
            store.save()
            return rec
        }
    }

    /**
     * Write a file's extracted text next to its record and flag the file as a book.
     */
    fun setExtracted(store: Store, id: String, text: String, mode: String) {
        store.ioLock.withLock {
            val rec = store.knowledgeFiles.firstOrNull { it.id == id } ?: return
            val out = textFileOf(store, rec)
            out.parentFile?.mkdirs()
            out.writeText(text, Charsets.UTF_8)
            // extractedText returns null unless the record counts as a book, so the kind must be
            // set here.
            rec.kind = "book"
            rec.extractMode = mode
            store.save()
        }
    }

    /** The extracted text for [rec], or null when nothing has been extracted yet. */
    fun extractedText(rec: KnowledgeFileRec, store: Store): String? {
        if (!rec.isBook()) return null
        val f = textFileOf(store, rec)
        // A missing or unreadable text file also gives null, the same as nothing extracted.
        return if (f.exists()) runCatching { f.readText(Charsets.UTF_8) }.getOrNull() else null
    }

    fun deleteFile(store: Store, id: String) {
        store.ioLock.withLock {
            val rec = store.knowledgeFiles.firstOrNull { it.id == id } ?: return
            // A missing file is not an error; the record is removed either way.
            fileOf(store, rec).delete()
            textFileOf(store, rec).delete()
            store.knowledgeFiles.remove(rec)
            store.save()
        }
    }
}
