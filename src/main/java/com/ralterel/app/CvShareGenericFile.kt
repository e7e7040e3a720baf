/*
 * Turns a CvActivity into a File callback that shares the file through ReportActions.shareGeneric.
 */
package com.ralterel.app

import java.io.File

    internal class CvShareGenericFile(private val activity: CvActivity) : (File) -> Unit {
        override fun invoke(file: File) {
            ReportActions.shareGeneric(activity, file)
        }
    }
