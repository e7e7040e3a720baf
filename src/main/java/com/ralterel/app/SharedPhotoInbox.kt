package com.ralterel.app

import android.content.Context

/**
 * One-slot store for the file path of a photo received via a share and not yet used.
 */
object SharedPhotoInbox {
    private const val PREFS = "shared_photo_inbox"
    private const val KEY_PATH = "pending_path"

    fun stash(ctx: Context, path: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_PATH, path).apply()
    }

    /** Take the pending share-photo (one-shot), or null if none. */
    fun take(ctx: Context): String? {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val path = p.getString(KEY_PATH, null)
        if (path != null) p.edit().remove(KEY_PATH).apply()
        return path
    }

    /** Current pending path without consuming it. */
    fun peek(ctx: Context): String? =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_PATH, null)
}
