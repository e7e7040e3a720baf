package com.ralterel.app

import android.content.Context
import java.io.File

/**
 * The last confirmed admin block of each account, kept in one small file per uid, so that a
 * blocked account stays blocked while its access record can't be read (offline starts).
 * Only a confirmed read writes it: a block stores the reason, a clear removes the file.
 */
object BlockCache {

    private fun file(ctx: Context, uid: String): File =
        File(File(ctx.filesDir, "block_cache"), uid.replace(Regex("[^A-Za-z0-9_-]"), "_"))

    /** Records the result of a confirmed `access/state` read for [uid]. */
    fun record(ctx: Context, uid: String, blocked: Boolean, reason: String) {
        val f = file(ctx, uid)
        if (!blocked) {
            f.delete()
            return
        }
        f.parentFile?.mkdirs()
        f.writeText(reason)
    }

    /** The reason of the cached block for [uid] ("" when none was given), or null when not blocked. */
    fun confirmedBlockReason(ctx: Context, uid: String): String? =
        file(ctx, uid).takeIf { it.isFile }?.let { runCatching { it.readText() }.getOrNull() }
}
