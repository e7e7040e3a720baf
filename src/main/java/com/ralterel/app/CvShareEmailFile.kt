/*
 * A File callback that emails the file, labelled with the current project's name or an empty
 * string when there is no project.
 */
package com.ralterel.app

import java.io.File

internal class CvShareEmailFile(private val activity: CvActivity) : (File) -> Unit {
        override fun invoke(f: File) {
            val name = activity.project?.name ?: ""
            ReportActions.shareEmail(activity, f, name)
        }
    }
