package com.ralterel.app

import android.app.Activity
import android.app.AlertDialog

/**
 * ONE chooser for every "pick a landing destination" prompt, listing exactly what
 * [VaultImport.landingOptions] offers, in that order.
 */
object LandingChooser {

    /** Shows the chooser and hands the picked folder def to [onPick]. Legacy fixed-category
     *  picks are resolved to their real db folder via Store.filingFolder. */
    fun show(act: Activity, store: Store, titleRes: Int, onPick: (ReportFolderDef) -> Unit) {
        // Folder names of the fixed document categories, so landingOptions can offer them next to
        // the user's own folders.
        val legacy = StudioFormSpec.DOCUMENT_CATEGORIES.map { StudioFiling.documentFolderName(it.docType) }
        val options = VaultImport.landingOptions(store.userFolders("DOCUMENT"), legacy)
        // The labels come from the same options list in the same order, so index i in the click
        // handler maps straight back to options[i].
        AlertDialog.Builder(act).setTitle(titleRes)
            .setItems(options.map { it.label }.toTypedArray()) { _, i ->
                val o = options[i]
                val cat = o.categoryName
                // Category options go through filingFolder to get the real db folder; the rest are
                // looked up by folder id.
                val def = if (cat != null) store.filingFolder("DOCUMENT", cat)
                    else store.reportFolderDef(o.folderId ?: "")
                // If no folder resolves, the dialog just closes and onPick is not called.
                if (def != null) onPick(def)
            }
            .setNegativeButton(R.string.cancel, null).show()
    }
}
