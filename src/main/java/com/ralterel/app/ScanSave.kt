package com.ralterel.app

/**
 * Naming and MIME helpers for saving a scanned document as
 * `Scan-<date>.jpg` or `Scan-<date>.pdf`.
 */
object ScanSave {

    /** Default file name for a scan saved on [date]; the .jpg | .pdf
     *  extension follows the chosen format. */
    fun fileName(asPdf: Boolean, date: String): String =
        if (asPdf) "Scan-$date.pdf" else "Scan-$date.jpg"

    /** MIME type matching [fileName] for the same format flag. */
    fun mime(asPdf: Boolean): String = if (asPdf) "application/pdf" else "image/jpeg"
}
