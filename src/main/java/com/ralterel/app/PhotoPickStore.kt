package com.ralterel.app

import java.io.File

/**
 * Disk cache for the user's photo selection.
 *
 * Layout:
 *   <dir>/photo_pick/<tabId>/<idx>.bin
 *
 * One directory per tab id, indexed on-disk so each photo is written
 * independently; a file that cannot be read is skipped on load.
 */
object PhotoPickStore {
    private const val DIR = "photo_pick"

    /**
     * Persist [groups] to disk under [dir]. The whole cache directory is
     * deleted first and rewritten fresh; empty groups are not written.
     */
    fun save(dir: File, groups: Map<String, List<ByteArray>>) {
        // Deleting first keeps tabs missing from groups, and higher indexes from a longer earlier
        // list, from surviving into the next load.
        val root = File(dir, DIR)
        runCatching { root.deleteRecursively() }
        for ((id, photos) in groups) {
            if (photos.isEmpty()) continue
            val tabDir = File(root, id)
            tabDir.mkdirs()
            // The list index is the file name, so load's numeric sort restores this order. A
            // failed write only leaves a gap in the indexes.
            photos.forEachIndexed { i, bytes ->
                runCatching { File(tabDir, "$i.bin").writeBytes(bytes) }
            }
        }
    }

    /**
     * Read all persisted groups from [dir]. Tabs with zero readable photos are
     * omitted from the result; unreadable files are skipped.
     */
    fun load(dir: File): Map<String, List<ByteArray>> {
        val root = File(dir, DIR)
        if (!root.isDirectory) return emptyMap()
        val out = mutableMapOf<String, List<ByteArray>>()
        root.listFiles()?.forEach { tabDir ->
            if (!tabDir.isDirectory) return@forEach
            // Names sort by number, so "10.bin" follows "2.bin"; a non-numeric name sorts as 0. A
            // tab whose listing fails is skipped.
            val files = tabDir.listFiles()
                ?.filter { it.name.endsWith(".bin") }
                ?.sortedBy { it.name.removeSuffix(".bin").toIntOrNull() ?: 0 }
                ?: return@forEach
            val bytes = files
                .mapNotNull { runCatching { it.readBytes() }.getOrNull() }
            // A tab stays out of the result unless at least one of its files was read.
            if (bytes.isNotEmpty()) out[tabDir.name] = bytes
        }
        return out
    }

    /** Delete the entire cache directory; safe to call when nothing exists. */
    fun clear(dir: File) {
        runCatching { File(dir, DIR).deleteRecursively() }
    }

    /**
     * Drop duplicate photos by content hash code, preserving order of first
     * occurrences.
     */
    fun dedupe(photos: List<ByteArray>): List<ByteArray> {
        val seen = HashSet<Int>()
        // add returns false for a hash already seen, so only the first occurrence passes.
        return photos.filter { seen.add(it.contentHashCode()) }
    }

    /**
     * Merge [incoming] into [existing] while rejecting any photo whose content
     * hash is already present.
     */
    fun mergeUnique(
        existing: List<ByteArray>,
        incoming: List<ByteArray>,
    ): List<ByteArray> = dedupe(existing + incoming)
}
