package com.ralterel.app

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileInputStream

/**
 * Local-device photo actions (save to gallery / share).
 *
 * ## What lives here
 *
 * - [saveToGallery] — copies a JPEG out of app-private storage into
 *   the public Pictures/RalteRel bucket so the operator can
 *   re-find it in their gallery app. On API 29+ this uses
 *   MediaStore with a pending row that is published after the write;
 *   on API ≤28 it falls back to a direct copy under
 *   Environment.DIRECTORY_PICTURES and nudges [MediaScannerConnection]
 *   so the gallery picks it up.
 * - [shareIntent] — builds an `ACTION_SEND` with `image/jpeg` +
 *   FileProvider URI. GRANT_READ_URI_PERMISSION is set so the
 *   receiving app can actually open the photo.
 */
object PhotoActions {

    /** Authority string for our [FileProvider]. */
    const val PROVIDER_AUTHORITY = "com.ralterel.app.fileprovider"

    /**
     * Save [src] (an app-private JPEG) to the public Pictures/ bucket
     * so the user can re-find it in any gallery app.
     *
     * Returns `true` on success. On any failure returns `false`
     * rather than throwing.
     */
    fun saveToGallery(ctx: Context, src: File, displayName: String): Boolean {
        return try {
            // RELATIVE_PATH and IS_PENDING exist only from API 29, which is why the older branch
            // writes the file directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
                    put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                    put(
                        MediaStore.MediaColumns.RELATIVE_PATH,
                        Environment.DIRECTORY_PICTURES + "/RalteRel"
                    )
                    // While IS_PENDING is 1, other apps cannot see the row, so a half-written
                    // image never shows up in galleries.
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
                val uri = ctx.contentResolver
                    .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                    ?: return false
                ctx.contentResolver.openOutputStream(uri)?.use { out ->
                    FileInputStream(src).use { ins -> ins.copyTo(out) }
                } ?: run {
                    // The pending row is removed when no stream could be opened, so no empty entry
                    // is left behind.
                    ctx.contentResolver.delete(uri, null, null)
                    return false
                }
                val publish = ContentValues().apply {
                    put(MediaStore.MediaColumns.IS_PENDING, 0)
                }
                // Clearing IS_PENDING is what makes the image visible. The update's row count is
                // not checked.
                ctx.contentResolver.update(uri, publish, null, null)
                true
            } else {
                // API ≤28 — direct copy under Environment.DIRECTORY_PICTURES,
                // then a media scan so gallery apps see the file.
                val pictures = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES
                )
                val dir = File(pictures, "RalteRel")
                val dst = ReportFiles.copyInto(src, dir, displayName)
                // The scan runs asynchronously with no callback, so true is returned before the
                // gallery has indexed the file.
                MediaScannerConnection.scanFile(
                    ctx, arrayOf(dst.absolutePath), arrayOf("image/jpeg"), null
                )
                true
            }
        } catch (t: Throwable) {
            // Any failure is reported as false, not thrown.
            false
        }
    }

    /**
     * Build an intent that share-sends [file] via FileProvider.
     * GRANT_READ_URI_PERMISSION is the only flag set.
     */
    fun shareIntent(ctx: Context, file: File): Intent {
        // FileProvider throws IllegalArgumentException when the file lies outside its configured
        // paths. The catch-less caller sees that exception.
        val uri = FileProvider.getUriForFile(ctx, PROVIDER_AUTHORITY, file)
        return Intent(Intent.ACTION_SEND).apply {
            type = "image/jpeg"
            putExtra(Intent.EXTRA_STREAM, uri)
            // The receiving app has no other way to read the private file, so without this grant
            // it cannot open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }
}
