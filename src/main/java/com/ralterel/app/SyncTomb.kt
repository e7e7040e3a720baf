/*
 * Queued local deletion, drained by SyncStamper into deleted stamps.
 */
package com.ralterel.app

data class SyncTomb(val kind: String, val id: String, val fileRel: String = "")
