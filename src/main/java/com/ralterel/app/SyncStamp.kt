/*
 * Mutable per-record sync fingerprint; a new stamp defaults to dirty.
 */
package com.ralterel.app

data class SyncStamp(
    var updatedAt: Long = 0,
    var dirty: Boolean = true,
    var hash: Int = 0,
    var deleted: Boolean = false,
    // 關聯檔案的相對路徑（空字串＝無）
    var fileRel: String = ""
)
