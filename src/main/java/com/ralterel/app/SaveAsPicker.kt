/*
 * Saves the document into the chosen folder in the format set when the picker was created.
 */
package com.ralterel.app

internal class SaveAsPicker(
    private val activity: PdfEditorActivity,
    private val format: String
) : (String) -> Unit {
    override fun invoke(folderId: String) = activity.saveAs(folderId, format)
}
