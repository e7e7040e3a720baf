/*
 * Persists per-record sync stamps, storage-file queues and last-run status as one JSON document,
 * read and written whole. load() clears the collections, lastSyncAt and lastError, then refills
 * them from the file; callers change the public collections in memory and call save() to persist
 * them. Stamps are keyed by key(kind, id). fingerprint() and contentTag() give a cheap change
 * signature for local files from size, mtime and sampled content.
 */
package com.ralterel.app

import java.io.File
import java.io.RandomAccessFile

// ===============================================================
// 同步元數據（僅 App 內部使用）。
// 為「每一筆」可同步記錄記一份指紋（SyncStamp）：
//   updatedAt = 時間戳；dirty = 本機有未同步的改動；
//   hash = 業務欄位的 hash（偵測直接改欄位的本機改動）；deleted = 墓碑；fileRel = 關聯檔案。
// 另外記錄 storage 檔的待上傳 / 待下載 / 過大 / 待刪除清單，以及已上傳檔的指紋。
// ═══════════════════════════════════════════════════════════════════
class SyncMeta(private val file: File) {
    /**
     * Keyed by key(kind, id); kind "task" with id "7" gives "task:7".
     */
    val stamps = mutableMapOf<String, SyncStamp>()
    // ── storage 檔同步追蹤 ────────────────────
    val pendingUploads = mutableSetOf<String>()
    val pendingDownloads = mutableSetOf<String>()
    val pendingOversize = mutableSetOf<String>()
    val pendingStorageDeletes = mutableSetOf<String>()
    // storage key → 檔案指紋
    val uploadedFiles = mutableMapOf<String, String>()
    var lastSyncAt = 0L
    var lastError: String? = null
    // 最後一次 sync 是否包含檔案
    var lastRunFilesIncluded = true
    fun key(kind: String, id: String) = "$kind:$id"
    fun stamp(kind: String, id: String): SyncStamp? = stamps[key(kind, id)]

    /**
     * Returns this so construction and loading chain, as in SyncMeta(f).load().
     */
    fun load(): SyncMeta {
        stamps.clear(); pendingUploads.clear(); pendingOversize.clear();
        pendingDownloads.clear(); pendingStorageDeletes.clear(); uploadedFiles.clear(); lastSyncAt = 0L; lastError = null
        // A missing file leaves the cleared state, while lastRunFilesIncluded keeps its current
        // value.
        if (!file.exists()) return this
        try {
            // The short keys u, d, h, x and f must match save(); numbers come back through
            // MiniJson.num and are narrowed to Long or Int.
            val root = MiniJson.obj(MiniJson.parse(file.readText(Charsets.UTF_8)))
            for ((id, v) in MiniJson.obj(root["stamps"])) {
                val m = MiniJson.obj(v)
                // A flag counts as set only when the stored value is exactly true.
                stamps[id] = SyncStamp(
                    updatedAt = MiniJson.num(m["u"]).toLong(),
                    dirty = m["d"] == true,
                    hash = MiniJson.num(m["h"]).toInt(),
                    deleted = m["x"] == true,
                    fileRel = MiniJson.str(m["f"]) ?: "")
            }
            // Entries that are not strings are dropped, and the sets merge duplicates.
            for (s in MiniJson.arr(root["pendingUploads"])) MiniJson.str(s)?.let { pendingUploads.add(it) }
            for (s in MiniJson.arr(root["pendingDownloads"])) MiniJson.str(s)?.let { pendingDownloads.add(it) }
            for (s in MiniJson.arr(root["pendingOversize"])) MiniJson.str(s)?.let { pendingOversize.add(it) }
            for (s in MiniJson.arr(root["pendingStorageDeletes"])) MiniJson.str(s)?.let { pendingStorageDeletes.add(it) }
            for ((k, v) in MiniJson.obj(root["uploadedFiles"])) MiniJson.str(v)?.let { uploadedFiles[k] = it }
            lastSyncAt = MiniJson.num(root["lastSyncAt"]).toLong()
            lastError = MiniJson.str(root["lastError"])
            lastRunFilesIncluded = root["lfi"] != false   // 舊檔無此欄 = 相容（當作有帶檔）
        } catch (_: Throwable) { /* 損壞就略過，保留已讀入的部分 */ }
        return this
    }

    // 原子寫入（tmp + rename）
    fun save() {
        // Mirrors the layout load() reads.
        val root = mutableMapOf<String, Any?>()
        // Longs and Ints are stored as Double, so they round-trip exactly only up to 2^53.
        root["stamps"] = stamps.mapValues { (_, s) ->
            mapOf("u" to s.updatedAt.toDouble(), "d" to s.dirty, "h" to s.hash.toDouble(),
                  "x" to s.deleted, "f" to s.fileRel) }
        root["pendingUploads"] = pendingUploads.toList()
        root["pendingDownloads"] = pendingDownloads.toList()
        root["pendingOversize"] = pendingOversize.toList()
        root["pendingStorageDeletes"] = pendingStorageDeletes.toList()
        root["uploadedFiles"] = uploadedFiles.toMap()
        root["lastSyncAt"] = lastSyncAt.toDouble()
        root["lastError"] = lastError
        root["lfi"] = lastRunFilesIncluded
        // The temp file sits in the same directory so the rename stays on one filesystem.
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(MiniJson.write(root), Charsets.UTF_8)
        tmp.renameTo(file)
    }

    // ── 本機檔案指紋 helper ─────────────────────
    // 指紋 = size + mtime + 內容標籤。
    // tag＝抽樣 FNV-1a（長度 + 前/中/後各 32KB）。
    fun fingerprint(f: File): String = "${f.length()}:${f.lastModified()}:${contentTag(f)}"
    /**
     * Mixes the low four bytes of the length, then up to three 32 KB windows at the start, middle
     * and end. For a 102400-byte file the offsets are 0, 34816 and 69632; for a 10240-byte file
     * all three are 0, so the whole file is mixed three times.
     */
    fun contentTag(f: File): String {
        var h = -0x340d631b7bdddcdbL // FNV-1a offset
        // 0x100000001b3 is the 64-bit FNV prime, and the product wraps on overflow.
        fun mix(b: Byte) { h = (h xor (b.toLong() and 0xff)) * 0x100000001b3L }
        val size = f.length()
        var v = size
        // Length bytes go in lowest first; bytes above the fourth are not mixed.
        repeat(4) { mix((v and 0xff).toByte()); v = v shr 8 }
        try {
            RandomAccessFile(f, "r").use { raf ->
                val buf = ByteArray(32 * 1024)
                val offsets = longArrayOf(0, maxOf(0, size / 2 - 16 * 1024), maxOf(0, size - 32 * 1024))
                for (off in offsets) {
                    // An empty file stops here at once, so its tag covers only the length bytes.
                    if (off >= size) break
                    raf.seek(off)
                    var want = minOf(buf.size.toLong(), size - off).toInt()
                    var read = 0
                    // read() may return fewer bytes than asked, so it loops; -1 ends the window
                    // early.
                    while (read < want) { val n = raf.read(buf, read, want - read); if (n < 0) break; read += n }
                    for (i in 0 until read) mix(buf[i])
                }
            }
        } catch (_: Exception) { /* 讀取失敗就只用已混入的部分（至少含長度） */ }
        // Hex of the two's-complement bits, so negative hashes print as 16 digits.
        return java.lang.Long.toHexString(h)
    }
}
