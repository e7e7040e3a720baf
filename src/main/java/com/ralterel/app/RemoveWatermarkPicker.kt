/*
 * Saves a watermark-strip result into the folder the user picks. It passes that folder's id with
 * the result's bytes and removed value, plus the detected flag captured when the picker was
 * created.
 */
package com.ralterel.app

internal class RemoveWatermarkPicker(
    private val activity: PdfEditorActivity,
    private val result: WatermarkStrip.Result,
    private val detected: Boolean
) : (ReportFolderDef) -> Unit {
    override fun invoke(picked: ReportFolderDef) = activity.saveWatermarked(picked.id, result.bytes, result.removed, detected)
}
