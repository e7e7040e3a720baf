/*
 * Keeps SyncMeta stamps in step with the Store. stampAll and restamp compare SyncCodec hashes to
 * catch local edits; drainTombstones turns queued deletions into deleted stamps; markApplied and
 * markDeletedApplied record clean baselines after cloud data is applied. The Boolean results tell
 * whether meta changed, so the caller knows whether to save.
 */
package com.ralterel.app

object SyncStamper {
    fun stampAll(store: Store, meta: SyncMeta, now: Long): Boolean {
        var changed = false
        SyncCodec.allEntities(store).forEach { (kind, id, map) ->
            val h = SyncCodec.hashOf(map)
            val k = meta.key(kind, id)
            val s = meta.stamps[k]
            // An unseen record gets a dirty stamp; a deleted stamp is never revived here, even
            // when the hash differs.
            if (s == null) { meta.stamps[k] = SyncStamp(updatedAt = now, dirty = true, hash = h); changed = true }
            else if (!s.deleted && s.hash != h) { s.updatedAt = now; s.dirty = true; s.hash = h; changed = true }
        }
        return changed
    }

    fun restamp(store: Store, meta: SyncMeta, kind: String, id: String, now: Long): Boolean {
        // Only records that already have a stamp are restamped.
        val s = meta.stamps[meta.key(kind, id)] ?: return false
        if (s.deleted) return false
        val map = SyncCodec.entityMap(store, kind, id) ?: return false
        val h = SyncCodec.hashOf(map)
        if (s.hash == h) return false
        s.updatedAt = now; s.dirty = true; s.hash = h
        return true
    }

    fun drainTombstones(store: Store, meta: SyncMeta, now: Long): Boolean {
        if (store.pendingTombstones.isEmpty()) return false
        // Overwrites any existing stamp, live or not.
        store.pendingTombstones.forEach { t ->
            meta.stamps[meta.key(t.kind, t.id)] =
                SyncStamp(updatedAt = now, dirty = true, hash = 0, deleted = true, fileRel = t.fileRel)
        }
        // Cleared after copying, so the same deletions are not drained twice.
        store.pendingTombstones.clear()
        return true
    }

    // 套用雲端資料後以套用結果記錄基線（dirty = false）
    fun markApplied(meta: SyncMeta, kind: String, id: String, cloudUpdatedAt: Long, appliedMap: Map<String, Any?>) {
        // Replaces the whole stamp, so fileRel goes back to "".
        meta.stamps[meta.key(kind, id)] =
            SyncStamp(updatedAt = cloudUpdatedAt, dirty = false, hash = SyncCodec.hashOf(appliedMap))
    }

    fun markDeletedApplied(meta: SyncMeta, kind: String, id: String, cloudUpdatedAt: Long, fileRel: String = "") {
        meta.stamps[meta.key(kind, id)] = SyncStamp(updatedAt = cloudUpdatedAt, dirty = false, hash = 0, deleted = true, fileRel = fileRel)
    }
}
