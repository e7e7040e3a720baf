/*
 * Wraps a CvActivity as a File callback that saves the file through ReportActions.download and
 * shows a toast for the result.
 */
package com.ralterel.app

import android.widget.Toast
import java.io.File

internal class CvDownloadFile(private val activity: CvActivity) : (File) -> Unit {
        override fun invoke(f: File) {
            val name = f.name
            val ok = ReportActions.download(activity, f, name)
            // The success message is formatted with the file name; the failure message gets an
            // empty argument.
            Toast.makeText(activity, if (ok) activity.getString(R.string.downloaded_ok, f.name) else activity.getString(R.string.download_failed, ""), Toast.LENGTH_LONG).show()
        }
    }
