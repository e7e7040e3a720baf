/*
 * Compresses and saves into the chosen folder, using the quality key selected by the which index.
 */
package com.ralterel.app

internal class CompressDialogPicker(
    private val activity: PdfEditorActivity,
    private val keys: Array<String>,
    private val which: Int
) : (String) -> Unit {
    /**
     * keys[which] is read only when invoked, so an out-of-range which throws at that point.
     */
    override fun invoke(folderId: String) = activity.compressAndSave(folderId, keys[which])
}
