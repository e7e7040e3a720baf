package com.ralterel.app

import android.app.Activity
import android.content.Intent

/**
 * Remembers the folder a report was opened from ([noteOpened]) so that a later
 * exit can route the user back to it ([consumeIfReturning]). The pending
 * destination is cleared when read and ignored once it is older than [WINDOW_MS].
 */
object ReturnToFolder {
    private const val PREFS = "safety_observer"
    private const val KEY_DEST = "return_folder_dest"
    private const val KEY_AT = "return_folder_at"
    // A stale flag never misroutes an unrelated return minutes later.
    private const val WINDOW_MS = 30L * 60_000L

    /**
     * Record that [r] is being opened, so a later return knows where it came from.
     * No-op for a report that isn't user-foldered and belongs to no system folder.
     */
    fun noteOpened(act: Activity, r: com.ralterel.app.GeneratedReport) {
        val dest = when {
            r.folderId.isNotBlank() -> {
                // A user folder wins over the system folder; the result looks like
                // "user:abc:REPORT".
                val kind = if (r.reportType == ReportTypes.DOCUMENT) "DOCUMENT" else "REPORT"
                "user:${r.folderId}:$kind"
            }
            // SCORECARD reports are recorded as "sys:SCORECARD" here.
            ReportFolders.folderOf(r) != null -> "sys:${ReportFolders.folderOf(r)}"
            else -> return
        }
        act.getSharedPreferences(PREFS, Activity.MODE_PRIVATE).edit()
            .putString(KEY_DEST, dest)
            .putLong(KEY_AT, System.currentTimeMillis())
            .apply()
    }

    /** Read (and clear) a fresh pending destination, or null if none/stale. */
    private fun takePending(act: Activity): String? {
        val prefs = act.getSharedPreferences(PREFS, Activity.MODE_PRIVATE)
        val dest = prefs.getString(KEY_DEST, null)
        val at = prefs.getLong(KEY_AT, 0L)
        // Both keys are cleared before any check, so a blank or stale entry is dropped too and a
        // destination is returned at most once.
        prefs.edit().remove(KEY_DEST).remove(KEY_AT).apply()
        if (dest.isNullOrBlank()) return null
        // A missing timestamp reads as 0, so its age far exceeds the window and it counts as
        // stale.
        if (System.currentTimeMillis() - at > WINDOW_MS) return null
        return dest
    }

    /**
     * Start the recorded folder screen when one is pending and we are NOT already
     * there. Returns true when it started the folder screen — the caller should stop
     * there; false means proceed with the normal fallback.
     */
    fun consumeIfReturning(act: Activity, currentDest: String?): Boolean {
        val dest = takePending(act) ?: return false
        if (dest == currentDest) return false // already in that folder — leave flag consumed, stay put
        // The user folder no longer exists — treat as no return.
        if (dest.startsWith("user:")) {
            // The owner is the text up to the first colon after the prefix: "user:abc:REPORT"
            // gives "abc".
            val owner = dest.removePrefix("user:").substringBefore(":")
            val exists = App.store(act).reportFolderDef(owner) != null ||
                owner == ReportFolders.DEFAULT_ID || owner == "my-documents"
            if (!exists) return false
        }
        val intent = when {
            dest.startsWith("sys:") -> Intent(act, ReportFolderActivity::class.java)
                .putExtra("folder_type", dest.removePrefix("sys:"))
                .putExtra("nav_origin", "library")
            dest.startsWith("user:") -> {
                // parts[1] is the DOCUMENT or REPORT kind that noteOpened wrote.
                val parts = dest.removePrefix("user:").split(":")
                if (parts.size < 2) return false
                Intent(act, UserFolderActivity::class.java)
                    .putExtra("user_folder_id", parts[0])
                    .putExtra("user_folder_library", parts[1])
                    .putExtra("nav_origin", "library")
            }
            else -> return false
        }
        act.startActivity(intent)
        return true
    }
}
