/*
 * Turns a CvActivity into a File callback that shares the file through
 * ReportActions.shareWhatsApp.
 */
package com.ralterel.app

import java.io.File

internal class CvShareWhatsAppFile(private val activity: CvActivity) : (File) -> Unit {
        override fun invoke(file: File) {
            ReportActions.shareWhatsApp(activity, file)
        }
    }
