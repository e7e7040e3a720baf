package com.ralterel.app

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import java.io.File
import java.io.FileInputStream

/** Mirrors a captured observation photo into the public Pictures/Observation
 * Photo Gallery folder so it shows up in the phone's gallery.
 * Used for both the BEFORE photo and the AFTER photo.
 * Every entry is registered in prefs so it can be updated or
 * removed if the observation is edited/deleted. All best-effort — runCatching. */
object PhotoMirror {
    /**
     * Marks a tracked token as a file path. Tokens without it are MediaStore content URIs.
     */
    private const val FILE_PREFIX = "file:"

    private const val PREFS = "photo_mirror"
    const val ALBUM = "Observation Photo Gallery"

    /** MediaStore DISPLAY_NAME of the mirrored photo in the album. Suffix is
     * "before" or "after" because the same Observation has both. */
    fun displayName(o: Observation, after: Boolean): String =
        "OBS-${o.itemNo}-${if (after) "after" else "before"}.jpg"

    /** Prefs key for a given observation + side. */
    private fun key(o: Observation, after: Boolean): String =
        "${o.id}:${if (after) "after" else "before"}"

    /**
     * Mode 0 is MODE_PRIVATE.
     */
    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, 0)

    /** Mirror BEFORE now, and AFTER too if a close-out photo exists.
     * Replaces all prior mirrors for this observation. */
    fun mirror(ctx: Context, store: Store, o: Observation) {
        // Each side has its own prefs key, so refreshing one side never removes the other.
        refresh(ctx, store, o, after = false)
        refresh(ctx, store, o, after = true)
    }

    /** Bring one side of the album's single photo in line with the current
     * observation state: write if present, delete if absent. Safe to call any
     * time the photo paths may have changed (new photo, replaced photo,
     * close-out, edit save, delete). */
    fun refresh(ctx: Context, store: Store, o: Observation, after: Boolean) {
        runCatching {
            // A missing close-out path and a blank path both count as no photo.
            val photoRel = (if (after) o.closeoutPhotoRel ?: "" else o.photoRel).ifBlank { null }
            // A path whose file no longer exists also removes the existing mirror for that side.
            val src = photoRel?.let { store.photoFile(it) }?.takeIf { it.exists() }
            if (src == null) { remove(ctx, o, after); return@runCatching }
            // Drop the previous mirror (if any) before adding the new one.
            remove(ctx, o, after)
            // If publishing fails, the old mirror is already gone and no key is stored, so the
            // side stays unmirrored until the next refresh.
            val tracked = insert(ctx, src, displayName(o, after)) ?: return@runCatching
            prefs(ctx).edit().putString(key(o, after), tracked).apply()
        }
    }

    /** Remove the given-side mirrored copy from the public gallery (no-op if none).
     * Prefs has a single key per (observation, side), so clearing means the
     * subsequent [refresh] will insert a fresh entry for that side. */
    fun remove(ctx: Context, o: Observation, after: Boolean) {
        runCatching {
            val k = key(o, after)
            val p = prefs(ctx)
            // No key means nothing was tracked, so the gallery is left untouched.
            val tracked = p.getString(k, null) ?: return@runCatching
            deleteTracked(ctx, tracked)
            // The key is cleared even when the delete fails, since deleteTracked swallows its own
            // errors.
            p.edit().remove(k).apply()
        }
    }

    /** ── storage representation ────────────────────────────────────────── */

    private fun deleteTracked(ctx: Context, tracked: String) = runCatching {
        if (tracked.startsWith(FILE_PREFIX)) {
            val f = File(tracked.removePrefix(FILE_PREFIX))
            // Rescan only after a successful delete, so the gallery drops the stale entry.
            if (f.delete()) MediaScannerConnection.scanFile(ctx, arrayOf(f.absolutePath), arrayOf("image/jpeg"), null)
        } else {
            ctx.contentResolver.delete(Uri.parse(tracked), null, null)
        }
    }

    /** Publish to Pictures/Observation Photo Gallery, return the tracked token. */
    private fun insert(ctx: Context, src: File, displayName: String): String? = runCatching {
        // Before Android 10 the file is copied straight into public Pictures. Later versions go
        // through MediaStore.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), ALBUM)
            val out = ReportFiles.copyInto(src, dir, displayName)
            MediaScannerConnection.scanFile(ctx, arrayOf(out.absolutePath), arrayOf("image/jpeg"), null)
            FILE_PREFIX + out.absolutePath
        } else {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/$ALBUM")
                // A pending entry stays hidden from other apps until its bytes are written.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
            val uri = ctx.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return@runCatching null
            ctx.contentResolver.openOutputStream(uri)?.use { out ->
                FileInputStream(src).use { it.copyTo(out) }
            } ?: run { ctx.contentResolver.delete(uri, null, null); return@runCatching null }
            // Clearing IS_PENDING publishes the finished image.
            ctx.contentResolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
            uri.toString()
        }
    }.getOrNull()
}
