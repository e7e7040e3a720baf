package com.ralterel.app

import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import java.io.File
import java.io.FileOutputStream

/**
 * Saves a rendered tool-report page to the device's Pictures/GearBox folder as
 * <fileBase>_report.png, via MediaStore on API 29+ (no storage permission) and the
 * public Pictures folder below.
 *
 * [renderAndSave] renders the bitmap itself from a [ToolItem] + its photo,
 * for callers that have items rather than a rendered bitmap.
 */
object ToolReportDownload {

    /** Saves [page] as <item>_report.png in Pictures/GearBox. Returns true on success. */
    fun save(ctx: Context, item: ToolItem, page: Bitmap): Boolean {
        val fileName = item.fileBase() + "_report.png"
        return try {
            // From API 29, MediaStore writes the file without storage permission. Below that, a
            // write without permission throws and save returns false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                    put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                    put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/GearBox")
                }
                // A null insert means no entry was created.
                val uri = ctx.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                    ?: return false
                // use returns compress's non-null Boolean, so this elvis only catches a null
                // stream.
                ctx.contentResolver.openOutputStream(uri)?.use { out ->
                    page.compress(Bitmap.CompressFormat.PNG, 100, out)
                } ?: return false
            } else {
                // A failed mkdirs is not checked and surfaces as an exception on open.
                val dir = File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    "GearBox"
                ).apply { mkdirs() }
                // A file with the same name in this folder is overwritten.
                FileOutputStream(File(dir, fileName)).use { out ->
                    page.compress(Bitmap.CompressFormat.PNG, 100, out)
                }
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Convenience: renders the report page for [item] + its [photo] using the same
     * label strings the report activity shows, then saves it. For callers that only
     * hold the item and its photo.
     */
    fun renderAndSave(ctx: Context, item: ToolItem, photo: Bitmap?): Boolean {
        // These keys must match the activity's map and the toolReportRows keys, so saved pages
        // look like the on-screen one.
        val labels = mapOf(
            "report_title" to ctx.getString(R.string.tool_report_title),
            "no_photo" to ctx.getString(R.string.tool_no_photo),
            "name" to ctx.getString(R.string.tool_field_name),
            "model" to ctx.getString(R.string.tool_field_model),
            "serial" to ctx.getString(R.string.tool_field_serial),
            "type" to ctx.getString(R.string.tool_item_type),
            "condition" to ctx.getString(R.string.tool_field_condition),
            "defect" to ctx.getString(R.string.tool_field_defect)
        )
        val page = ToolReportBitmap.render(item, photo, labels)
        return save(ctx, item, page)
    }

    /**
     * Asks whether to download the report now. [download] runs on the positive
     * button and reports success, which drives the toast.
     */
    fun offerDownload(activity: ComponentActivity, item: ToolItem, download: () -> Boolean) {
        // The toast is shown here, so [download] must not show its own. The negative button only
        // dismisses the dialog.
        AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.tool_report_title))
            .setMessage(activity.getString(R.string.tool_report_download_prompt))
            .setPositiveButton(activity.getString(R.string.tool_download_report)) { _, _ ->
                if (download()) {
                    android.widget.Toast.makeText(
                        activity, activity.getString(R.string.tool_report_saved), android.widget.Toast.LENGTH_LONG
                    ).show()
                } else {
                    android.widget.Toast.makeText(
                        activity, activity.getString(R.string.tool_report_failed), android.widget.Toast.LENGTH_LONG
                    ).show()
                }
            }
            .setNegativeButton(activity.getString(R.string.tool_cancel), null)
            .show()
    }
}
