package com.ralterel.app

import android.widget.Toast

/** Opens recognised page text in the text editor, or reports that none was found. */
internal class OcrTextPicker(private val activity: PdfEditorActivity) : (String?) -> Unit {
    override fun invoke(text: String?) {
        // Null, empty and whitespace-only text all show the toast. Otherwise the trimmed text
        // opens.
        if (text.isNullOrBlank()) Toast.makeText(activity, R.string.pdf_edit_no_text, Toast.LENGTH_LONG).show()
        else activity.openTextEditor(text.trim())
    }
}
