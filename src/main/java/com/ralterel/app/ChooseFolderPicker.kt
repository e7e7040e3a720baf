/*
 * Turns a folder-taking callback into one that receives only the picked folder's id.
 */
package com.ralterel.app

internal class ChooseFolderPicker(private val onPick: (String) -> Unit) : (ReportFolderDef) -> Unit {
    override fun invoke(target: ReportFolderDef) = onPick(target.id)
}
