/*
 * Turns a CvActivity into a File callback that opens the file through ReportActions.open.
 */
package com.ralterel.app

import java.io.File

internal class CvOpenFile(private val activity: CvActivity) : (File) -> Unit {
        override fun invoke(file: File) {
            ReportActions.open(activity, file)
        }
    }
