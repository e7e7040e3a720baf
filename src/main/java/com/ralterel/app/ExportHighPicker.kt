/*
 * Exports into the chosen folder, always at the "high" setting.
 */
package com.ralterel.app

internal class ExportHighPicker(private val activity: PdfEditorActivity) : (String) -> Unit {
    override fun invoke(folderId: String) = activity.exportAndSave(folderId, "high")
}
