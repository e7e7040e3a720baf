/*
 * Resolves an observation's before or after photo slot to a stored file, then reads, replaces or
 * clears it, with every function picking the path the same way.
 */
package com.ralterel.app

import java.io.File

/**
 * 某条观察任一张照片的操作入口。
 * after=true 取操作照，否则取观察照。
 */
object ObsPhotos {
    /** 该照片对应的文件（已落盘才返回）。 */
    fun fileOf(store: Store, o: Observation, after: Boolean): java.io.File? {
        // A null closeout path becomes "" so one blank check covers both null and empty.
        val rel = if (after) o.closeoutPhotoRel ?: "" else o.photoRel
        if (rel.isBlank()) return null
        val f = store.photoFile(rel)
        return if (f.exists()) f else null
    }

    /** 重拍：把新照片暂存到该照片槽位；返回是否成功。 */
    fun stageReplace(store: Store, o: Observation, after: Boolean, srcPath: String, stampOn: Boolean): Boolean {
        val rel = if (after) o.closeoutPhotoRel ?: "" else o.photoRel
        // Replacing reuses the slot's existing path, so a slot without one returns false instead
        // of getting a new name.
        if (rel.isBlank()) return false
        return PhotoUtil.stagePhoto(java.io.File(srcPath), store.photoFile(rel), stampOn)
    }

    /** 删该照片的文件并清空字段（不删源相册图）；调用方负责持久化。 */
    fun clearPhoto(store: Store, o: Observation, after: Boolean) {
        if (after) {
            // Delete failures are swallowed, so the field is still cleared.
            o.closeoutPhotoRel?.takeIf { it.isNotBlank() }?.let { runCatching { store.photoFile(it).delete() } }
            o.closeoutPhotoRel = null
        } else {
            if (o.photoRel.isNotBlank()) runCatching { store.photoFile(o.photoRel).delete() }
            // Only the before slot also has a photoOrigRel file to remove.
            if (o.photoOrigRel.isNotBlank()) runCatching { store.photoFile(o.photoOrigRel).delete() }
            o.photoRel = ""
            o.photoOrigRel = ""
        }
    }
}
